package io.mend.analysis;

import com.fasterxml.jackson.databind.JsonNode;

import io.mend.analysis.ar.CoreFilesGetter;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.constant.evaluation.ConstantEvaluation;
import io.mend.analysis.constant.evaluation.value.BooleanValue;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.dataports.multiproto.MultiProtocolDataPortApi;
import io.mend.analysis.dataports.v2.TraceFinderV2DataPortApi;
import io.mend.analysis.intf.IExternalProjectFactSource;
import io.mend.analysis.intf.IIncrementalDataAccessor;
import io.mend.analysis.intf.IInternalToDisplayNameConversion;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.IProtocolFileStateHandler;
import io.mend.analysis.intf.IUserConfig;
import io.mend.analysis.reachability.ReachabilityData;
import io.mend.analysis.reachability.hashing.ArBasedHashBuilder;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.analysis.reachability.hashing.TypeHashBuilders;
import io.mend.analysis.types.compilers.ParametersBinder;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.core.IParsedFileCache;
import io.mend.core.IProgressIndicator;
import io.mend.core.ISymbolTable;
import io.mend.core.Language;
import io.mend.core.dto.SkipReason;
import io.mend.core.dto.StatsDto;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.util.MapUtil;
import io.mend.core.util.Pair;
import io.mend.core.util.PathComparator;
import io.mend.core.util.ProbabilityLevel;
import io.mend.core.util.UrlData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Data
@ToString
@Slf4j
public abstract class ProjectContext implements IProjectContext {
  private final ISymbolTable symbolTableOrNull;
  private int numberOfThreadsToBeUsed = 1;
  private StatsDto stats = new StatsDto();

  private Path rootPath;
  private Set<Path> primarySourceFiles = new TreeSet<>(PathComparator.INSTANCE);
  private Set<Path> secondarySourceFiles = new TreeSet<>(PathComparator.INSTANCE);
  private Map<Path, SkipReason> skippedFiles = new HashMap<>();
  private final IParsedFileCache parsedFileCache;
  private final Map<Path, Path> preprocessedToOriginalFile = new TreeMap<>(PathComparator.INSTANCE);
  private final Map<Path, Path> originalRelativeToPreprocessedFullPath =
      new TreeMap<>(PathComparator.INSTANCE);

  private final Set<Path> sourceFilesTranslatedToAr = new HashSet<>();

  private final ProjectStateCache projectStateCache = new ProjectStateCache();

  /**
   * This is concurrent because imports are resolved from several threads. A later target replaces
   * an earlier one for the same import.
   */
  private final Map<ArImport, ICallTarget> importToTargetCache = new ConcurrentHashMap<>();

  private final Map<String, Boolean> sentSarifResultSha1 = new ConcurrentHashMap<>();

  private final ReachabilityData incrementalReachabilityData = new ReachabilityData();

  private final HeuristicLimits heuristicLimits;
  private final IExternalTypeInfo externalTypeInfo;

  private Set<Integer> entryNodeIds = new HashSet<>();

  private final Set<String> sourceFilePatterns = new HashSet<>();
  private final Set<String> includePatterns = new HashSet<>();
  private final Set<String> excludePatterns = new HashSet<>();
  private final Set<String> symbolicExcludePatterns = new LinkedHashSet<>();

  private final IInternalToDisplayNameConversion defaultInternalToDisplayNameConversion =
      new IInternalToDisplayNameConversion() {};

  private final Map<ArTest, BooleanValue> testNodeToBooleanValue = new HashMap<>();
  private final Set<Integer> constantEvaluationDoneForArTypeWithId = new HashSet<>();

  /** The data port API instance for this project context */
  private final IDataPortApi dataPortApi;

  /** The type hash builders for this project context */
  private final TypeHashBuilders typeHashBuilders = new TypeHashBuilders();

  private final Set<Integer> fileIdsTouchedDuringAnalysis = new HashSet<>();

  /** Tracks the state of constants during type analysis */
  protected final ConstantsTypeState constantsTypeState = new ConstantsTypeState();

  private final Map<Integer, UrlData> entryPointArTypeIdToUrls = new HashMap<>();
  private final Map<Integer, Set<String>> arNodeIdToLabels = new HashMap<>();

  private final List<BiConsumer<Path, Set<Path>>> additionalReachableFileConsumers =
      new ArrayList<>();

  @Setter
  private IIncrementalDataAccessor incrementalDataAccessor =
      new IIncrementalDataAccessor() {
        @Override
        public void registerIncrementalSymbolTableData(String cuSourceString, JsonNode jsonNode) {}

        @Override
        public boolean isParsingNeededAccordingToIncrementalData(Path path) {
          // By default every file is parsed, since no incremental data is available.
          return true;
        }

        @Override
        public void fillSymbolTable(ISymbolTable symtab) {}
      };

  @Setter
  private IUserConfig userConfig =
      new IUserConfig() {
        @Override
        public int getMaxTimePerEntryBatchSeconds() {
          // The default places no time limit on an entry batch.
          return Integer.MAX_VALUE;
        }
      };

  @Setter private IProtocolFileStateHandler fileStateHandlerOrNull;

  /**
   * Global key-value pairs that can be set from outside of the analysis engine and accessed via
   * IProjectContext.
   */
  private final ConcurrentHashMap<String, String> globalKeyValuePairs = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<String, IExternalProjectFactSource> externalProjectFactSources =
      new ConcurrentHashMap<>();

  /**
   * Construct a domain specific project context instance.
   *
   * @param rootPath The path of the root of the project
   * @param symbolTableOrNull Instance of the symbol table for the project, if symbol table was
   *     built
   * @param parsedFileCache Instance of the parsed file cache for the project
   * @param heuristicLimits Instance of heuristic limits for the project
   * @param externalTypeInfoOrNull Provider for the external type information for the project
   */
  protected ProjectContext(
      Path rootPath,
      ISymbolTable symbolTableOrNull,
      IParsedFileCache parsedFileCache,
      HeuristicLimits heuristicLimits,
      IExternalTypeInfo externalTypeInfoOrNull) {
    // The root is made absolute here, so startsWith checks against absolute file paths work.
    // setRootPath stores its argument as given, without this conversion.
    this.rootPath = Objects.requireNonNull(rootPath).toAbsolutePath();
    this.symbolTableOrNull = symbolTableOrNull;
    this.parsedFileCache = parsedFileCache;
    this.heuristicLimits = heuristicLimits;
    // DUMMY stands in for a null provider, so externalTypeInfo is never null after construction.
    externalTypeInfo =
        null != externalTypeInfoOrNull ? externalTypeInfoOrNull : IExternalTypeInfo.DUMMY;
    // The data port implementation is picked once from the global configuration. Later
    // configuration changes do not affect this context.
    dataPortApi =
        Configuration.getInstance().isUseTraceFinderV2()
            ? new TraceFinderV2DataPortApi()
            : new MultiProtocolDataPortApi();

    // Only initialize hash builders if type-based incremental mode is enabled
    if (Configuration.getInstance().isTypeBasedIncrementalEnabled()) {
      // The two builders differ only in their flag, one for SIMILARITY and one for TRACE_IDENTITY.
      // Without the incremental mode, typeHashBuilders stays empty.
      typeHashBuilders.setHashBuilder(HashBuilderType.SIMILARITY, new ArBasedHashBuilder(true));
      typeHashBuilders.setHashBuilder(
          HashBuilderType.TRACE_IDENTITY, new ArBasedHashBuilder(false));
    }
  }

  @Override
  public ConcurrentHashMap<String, String> getGlobalKeyValuePairs() {
    return globalKeyValuePairs;
  }

  /**
   * Registers an external project fact source. External fact sources are identified by a unique
   * factId and are queried whenever a fact with that factId is requested.
   *
   * @param factId the unique identifier of the fact
   * @param source the external project fact source to register
   */
  public void registerExternalProjectFactSource(String factId, IExternalProjectFactSource source) {
    // Registering the same factId again replaces the earlier source.
    externalProjectFactSources.put(factId, source);
  }

  @Override
  public String getExternalProjectFactOrNull(String factId, String correlationKey) {
    final var source = externalProjectFactSources.get(factId);
    // An unregistered factId yields null rather than an error.
    return null == source ? null : source.factOrNull(correlationKey);
  }

  @Override
  public void setFileStateHandler(IProtocolFileStateHandler fileStateHandler) {
    fileStateHandlerOrNull = fileStateHandler;
  }

  @Override
  public void addImportToType(ArImport arImport, ICallTarget target) {
    importToTargetCache.put(arImport, target);
  }

  @Override
  public ICallTarget getCallTargetForImport(ArImport arImport) {
    return importToTargetCache.get(arImport);
  }

  @Override
  public ConstantsTypeState getConstantsTypeState() {
    return constantsTypeState;
  }

  /**
   * Sets the root path of the project.
   *
   * @param path The path of the root of the project
   */
  public void setRootPath(Path path) {
    rootPath = path;
  }

  /**
   * Register a file as being skipped with a reason for skipping.
   *
   * @param path File path that is to be skipped
   * @param reason Reason for skipping the file
   */
  @Override
  public synchronized void registerSkippedFile(Path path, SkipReason reason) {
    SkipReason storedReason = skippedFiles.get(path);
    // A lower ordinal wins, so a path registered twice keeps the reason declared earliest in
    // SkipReason, whatever the call order. The method is synchronized because the read-then-put on
    // the plain HashMap is not atomic.
    if (null == storedReason || reason.ordinal() < storedReason.ordinal()) skippedFiles.put(path, reason);
  }


  @Override
  public void addSourceFilePatterns(Collection<String> patternsOrNull) {
    if (null != patternsOrNull) sourceFilePatterns.addAll(patternsOrNull);
  }

  @Override
  public void addIncludePatterns(Collection<String> patternsOrNull) {
    if (null != patternsOrNull) includePatterns.addAll(patternsOrNull);
  }

  @Override
  public void addExcludePatterns(Collection<String> patternsOrNull) {
    if (null != patternsOrNull) excludePatterns.addAll(patternsOrNull);
  }

  @Override
  public boolean addToSentSarifResultHash(String sarifResultSha1) {
    // True only for the first caller with a given hash. ConcurrentHashMap.put is atomic, so
    // concurrent senders of the same result cannot both get true.
    return sentSarifResultSha1.put(sarifResultSha1, Boolean.TRUE) == null;
  }

  /**
   * Tells whether the code at the given location quite possibly produces HTML, or null if unknown.
   */
  @Override
  public ProbabilityLevel quitePossiblyProducesHtmlOrNull(Path file, int row, int col) {
    // by default, we do not guess variables may contain HTML
    return null;
  }

  /**
   * Framework specific data flow values that are initially tainted for the given method, per type.
   * Empty by default.
   *
   * @param arMethod The method where the tainted data should be considered to be flowing from.
   * @param frameworkNames Names of the frameworks in use
   */
  @Override
  public Map<ArType, LinkedHashSet<String>> getInitiallyTaintedData(
      ArMethod arMethod, Set<String> frameworkNames) {
    return Map.of();
  }

  @Override
  public void addLabel(ArNode arNode, String label) {
    synchronized (arNodeIdToLabels) {
      // Labels are keyed by node id, so distinct nodes with the same id share a label set.
      arNodeIdToLabels.computeIfAbsent(arNode.getId(), x -> new HashSet<>()).add(label);
    }
  }

  @Override
  public Collection<String> getLabels(ArNode arNode) {
    synchronized (arNodeIdToLabels) {
      // The returned set is the live internal one, not a copy, so it can change after the lock is
      // released. For nodes without labels it is an immutable empty set.
      return arNodeIdToLabels.getOrDefault(arNode.getId(), Set.of());
    }
  }

  /**
   * Framework specific pairs of kindRefId and refing kindId for the given start method. Empty by
   * default.
   *
   * @return Pairs of (refuid; refingKind)
   */
  @Override
  public List<Pair<String, String>> getFrameworkSpecificKindRefIdWithRefingKindId(
      ArMethod startMethod, Set<String> frameworkNames) {
    return List.of();
  }

  /**
   * Resolves a field name to fully qualified type names within the given {@link ArType}. Empty by
   * default.
   */
  @Override
  public Set<String> resolveToTypeFqns(String fieldName, ArType context) {
    return Set.of();
  }

  /**
   * @return the data port api instance for this project context
   */
  @Override
  public IDataPortApi getDataPortApi() {
    return dataPortApi;
  }

  @Override
  public void registerPreprocessedForOriginalFile(Path preprocessed, Path original) {
    if (!preprocessed.equals(original))
      log.info("Original file {} was preprocessed to {}", original, preprocessed);

    preprocessedToOriginalFile.put(preprocessed, original);
    // This key is relative to the root path current at the time of the call, so later calls to
    // setRootPath do not rekey existing entries.
    originalRelativeToPreprocessedFullPath.put(
        FileUtil.relativizeIfPossible(getRootPath(), original), preprocessed);
  }


  @Override
  public List<Path> getPreprocessedFilesToAnalyze() {
    // The key set follows PathComparator, so the list order is stable for a given set of files.
    return preprocessedToOriginalFile.keySet().stream().toList();
  }

  @Override
  public Set<Path> getRelativeNonSkippedSourceFiles() {
    // Paths are relativized before the lookup, so this only filters out skipped files if they were
    // registered under their root-relative form.
    return getAllSourceFiles().stream()
        .map(path -> rootPath.relativize(path))
        .filter(path -> !skippedFiles.containsKey(path))
        .collect(Collectors.toSet());
  }

  @Override
  public synchronized void addSourceFileThatWasTranslatedToAr(Path path) {
    sourceFilesTranslatedToAr.add(path);
  }

  @Override
  public Path getOriginalFile(Path preprocessed) {
    Path originalFile = preprocessedToOriginalFile.get(preprocessed);
    return originalFile != null ? originalFile : preprocessed;
  }

  @Override
  public boolean isPreprocessedFile(String file) {
    // A null name counts as preprocessed, so callers such as evaluateConstants skip it.
    // Unregistered paths also count as preprocessed, so only files registered as their own
    // original qualify.
    if (file == null) return true;
    Path asPath = Path.of(file);

    Path originalFile = preprocessedToOriginalFile.get(asPath);
    // Only a registration of the file as its own original, which is the unchanged case in
    // registerPreprocessedForOriginalFile, makes this return false.
    return originalFile == null || !originalFile.equals(asPath);
  }

  @Override
  public Path getPreprocessedFullPathByOriginalRelativePath(Path originalPath) {
    Path preprocessedFullPath = originalRelativeToPreprocessedFullPath.get(originalPath);
    return preprocessedFullPath != null ? preprocessedFullPath : originalPath;
  }

  /**
   * Default implementation for core files getter always returns an empty list, domains should
   * implement the proper strategy of returning the core files for the domain.
   */
  @Override
  public CoreFilesGetter getCoreFilesGetter() {
    return List::of;
  }

  /**
   * Set the number of threads used to analyze entry batches in parallel.
   *
   * <p>If the first argument is zero, the fallback code is used instead. If both are zero, the
   * current setting is kept.
   *
   * <p>A value of '-1' for numberOfThreadsToBeUsed indicates that the default number of available
   * processors should be used.
   *
   * @param numberOfThreadsToBeUsedOrZeroOrMinus1 the numberOfThreadsToBeUsed to be used or 0 to use
   *     the fallback, may be set to '-1' to indicate that the default number of available
   *     processors should be used.
   * @param fallbackNumberOfThreadsToBeUsed the fallback value of the 'numberOfThreadsToBeUsed'
   *     argument to be used in case the first argument is set to zero. May be set to '-1' to
   *     indicate that the default number of available processors should be used.
   */
  @Override
  public void setNumberOfThreadsToBeUsed(
      int numberOfThreadsToBeUsedOrZeroOrMinus1, int fallbackNumberOfThreadsToBeUsed) {
    int valueToUse = numberOfThreadsToBeUsedOrZeroOrMinus1;
    // Zero defers to fallbackNumberOfThreadsToBeUsed. If that is also zero, the current value is
    // kept and nothing is logged.
    if (0 == valueToUse) {
      valueToUse = fallbackNumberOfThreadsToBeUsed;
    }
    if (0 == valueToUse) return;
    final int processorCount = Runtime.getRuntime().availableProcessors();
    // Any negative value, not just -1, maps to the processor count.
    if (valueToUse < 0) {
      valueToUse = processorCount;
    }
    numberOfThreadsToBeUsed = valueToUse;
    log.info(
        "Effective number of processors to be used for executing batches in parallel: {}",
        numberOfThreadsToBeUsed);
    // Values above the processor count are still accepted, with only a warning logged.
    if (numberOfThreadsToBeUsed > processorCount) {
      log.warn(
          "Note that number of processors ({}) is larger than"
              + " the number of available processors ({})",
          numberOfThreadsToBeUsed,
          processorCount);
    }
  }

  /**
   * @return the default conversion; language specific implementations may override this
   */
  @Override
  public IInternalToDisplayNameConversion getInternalToDisplayNameConversion() {
    return defaultInternalToDisplayNameConversion;
  }

  /** The type FQN substituted for native arrays. */
  @Override
  public String getGenericArrayTypeFqn() {
    return "io.mend.sast.ArrayProxy";
  }

  @Override
  public String translateNativeArrayFqnToProxyFqn(String fqn) {
    // Each trailing "[]" becomes one level of proxy wrapping, innermost first: "int[][]" becomes
    // "io.mend.sast.ArrayProxy<io.mend.sast.ArrayProxy<int>>". A name without "[]" comes back
    // unchanged.
    return fqn.endsWith("[]")
        ? ("io.mend.sast.ArrayProxy<" + translateNativeArrayFqnToProxyFqn(fqn.substring(0, fqn.length() - 2)))
            + ">"
        : fqn;
  }

  @Override
  public void evaluateConstants(ArType arType, int constantEvaluationStepMultiplier) {
    if (!Configuration.getInstance().isDeadCodeAnalysis()) return;
    String filePathAsString = arType.getFilepathOrNull();
    // Types without a real file name are skipped, and so is the "No File" marker value.
    if (null == filePathAsString || "No File".equals(filePathAsString)) return;
    // preprocessed files are not evaluated
    if (isPreprocessedFile(filePathAsString)) return;

    // Synchronize to ensure memory visibility and prevent race conditions between
    // threads.
    synchronized (constantEvaluationDoneForArTypeWithId) {
      // The add doubles as the claim for this type id, so each type is evaluated at most once even
      // when several threads reach it. The same lock guards testNodeToBooleanValue, which is why
      // isKnownToBeDeadCode synchronizes on this set as well.
      if (constantEvaluationDoneForArTypeWithId.add(arType.getId())) {
        final var constantEvaluation = new ConstantEvaluation();
        constantEvaluation.build(arType, constantEvaluationStepMultiplier);
        // Results accumulate over all evaluated types.
        testNodeToBooleanValue.putAll(constantEvaluation.getTestValues());
      }
    }
  }

  @Override
  @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "nullable"})
  public boolean isKnownToBeDeadCode(ArNode successorNode, ArTest arTest) {
    // Synchronize to ensure memory visibility and consistent view of the
    // testNodeToBooleanValue map from multiple threads.
    synchronized (constantEvaluationDoneForArTypeWithId) {
      var arTestValueOrNull = testNodeToBooleanValue.get(arTest);
      // A missing entry means the test was never evaluated, so nothing is called dead. When the
      // test is known to be true, the on-false successor is dead, and when it is false, the
      // on-true successor is dead.
      return (null != arTestValueOrNull)
          && successorNode.equals(
              (arTestValueOrNull.getBool() ? arTest.getOnFalseNode() : arTest.getOnTrueNode()));
    }
  }

  @Override
  @SuppressWarnings("java:S112")
  public ParametersBinder getParametersBinder() {
    // The default binder treats the language's 'this' keyword as the implicit instance parameter;
    // languages without such a keyword must override this method.
    String thisKeyword = getLanguage().getThisKeywordOrNull();
    // This fails fast on the first call for languages without an implicit instance keyword rather
    // than building a binder with a null keyword.
    if (null == thisKeyword)
      throw new RuntimeException(
          "Subclass '"
              + getClass().getName()
              + "' of class ProjectContext has null 'this' keyword, but does not override the default getParametersBinder()");
    return new ParametersBinder(
        new ParametersBinder.ImplicitInstanceParameterHandlingStrategy(thisKeyword));
  }

  /**
   * Determines if a method invocation is dispatched on a specific instance: the target is not
   * static, the invocation is not a constructor invocation, and the target is neither a temporary
   * lambda nor an anonymous method.
   *
   * @param invocation ArMethodInvocation to be checked.
   * @param targetMethod target method of the invocation
   * @return true if the call is dispatched via instance, false otherwise
   */
  @Override
  public boolean isDispatchedViaInstance(ArMethodInvocation invocation, ArMethod targetMethod) {

    // Names with these prefixes are treated as a synthetic lambda or an anonymous method, and
    // those are never dispatched via an instance.
    return !targetMethod.isStatic()
        && !invocation.isConstructorInvocation()
        && !targetMethod.getName().startsWith("_ws_tmp_lambda_:")
        && !targetMethod.getName().startsWith("_ws_anon_method_:");
  }

  @Override
  public void addToFileIdsTouchedDuringAnalysis(ArFile arFile) {
    // A context without a root path counts nothing.
    if (arFile == null || getRootPath() == null) return;
    String filePath = arFile.getFilepath();
    if (filePath == null || filePath.isEmpty()) return;

    // Preprocessed files are checked under their original path
    Path originalFile = getOriginalFile(Path.of(filePath));

    // Files outside the project root and non-regular files are not counted. Only files on disk
    // under the root contribute to the touched-file count.
    if (!originalFile.startsWith(getRootPath())) return;
    if (!Files.isRegularFile(originalFile)) return;

    synchronized (fileIdsTouchedDuringAnalysis) {
      fileIdsTouchedDuringAnalysis.add(arFile.getId());
    }
  }

  @Override
  public Path getPathForType(final ArType type) {
    ArFile arFile = type.getArFileOrNull();
    if (arFile != null) {
      Path filePath = Path.of(arFile.getFilepath());
      Path origFile = getOriginalFile(filePath);
      // Relative original files are accepted as they are; absolute ones must lie under the
      // project root.
      if (origFile.isAbsolute() && !origFile.startsWith(getRootPath())) return null;
      return getRelativeOriginalFile(origFile);
    }
    return null;
  }

  @Override
  public int getCountOfFileIdsTouchedDuringAnalysis() {
    synchronized (fileIdsTouchedDuringAnalysis) {
      return fileIdsTouchedDuringAnalysis.size();
    }
  }

  @Override
  public void createAstsIfNeeded(IProgressIndicator progressIndicator) {
    // nothing to do by default
  }

  /**
   * Creates a predicate to exclude files based on the exclusion patterns.
   *
   * @return Predicate that returns true if the file should be excluded according to the project
   *     context settings.
   */
  public Predicate<Path> mkFileExclusionPredicate(Path rootPath) {

    BiConsumer<PatternSyntaxException, String> syntaxExceptionConsumer =
        (ex, regex) -> log.warn("Unable to compile regex '{}'", regex, ex);

    // Invalid regexes are logged and left out instead of failing the whole predicate.
    Set<Pattern> compiledSourceFilesPatterns =
        FileUtil.mkCompiledFilePatterns(getSourceFilePatterns(), false, syntaxExceptionConsumer);

    Set<Pattern> compiledExclusionPatterns =
        FileUtil.mkCompiledFilePatterns(getExcludePatterns(), true, syntaxExceptionConsumer);
    Set<Pattern> compiledInclusionPatterns =
        FileUtil.mkCompiledFilePatterns(getIncludePatterns(), true, syntaxExceptionConsumer);

    // The predicate is true when a path is not allowed, meaning the path is excluded. The patterns
    // are compiled once, so patterns added later are not seen by an existing predicate.
    return (currentPathRelative) ->
        !FileUtil.currentPathIsAllowedByPatterns(
            currentPathRelative,
            rootPath,
            compiledSourceFilesPatterns,
            compiledExclusionPatterns,
            compiledInclusionPatterns);
  }

  @Override
  public TypeHashBuilders getTypeHashBuilders() {
    return typeHashBuilders;
  }

  @Override
  public abstract Language getLanguage();

  @Override
  public void registerEntryPointUrls(ArType entryPointArType, UrlData urls) {
    // Empty URL data is not stored, so it never creates an entry.
    if (!urls.isEmpty())
      MapUtil.addEntries(
          entryPointArTypeIdToUrls.computeIfAbsent(entryPointArType.getId(), x -> new UrlData()),
          urls);
  }

  @Override
  public UrlData getEntryPointUrls(ArType entryPointArType) {
    // An unknown type gets a fresh empty UrlData each call. Writes to it are not retained.
    return entryPointArTypeIdToUrls.getOrDefault(entryPointArType.getId(), new UrlData());
  }

  @Override
  public boolean isMainMethod(ArMethod method) {
    return false;
  }

  @Override
  public void registerAdditionalReachableFilesConsumer(
      BiConsumer<Path, Set<Path>> additionalReachableFilesConsumer) {
    additionalReachableFileConsumers.add(additionalReachableFilesConsumer);
  }

  /** Sets the accessor to be used in type-based incremental analysis. */
  @Override
  public void setIncrementalDataAccessor(IIncrementalDataAccessor incrementalDataAccessor) {
    // Unlike the Lombok setter, this rejects null, so the accessor is never null.
    this.incrementalDataAccessor = Objects.requireNonNull(incrementalDataAccessor);
  }

  /** Gets the accessor to be used in type-based incremental analysis. */
  @Override
  public IIncrementalDataAccessor getIncrementalDataAccessor() {
    return incrementalDataAccessor;
  }
}
