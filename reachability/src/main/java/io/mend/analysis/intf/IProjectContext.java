/*
 * Project-wide context shared across analysis steps. It holds the source file sets and patterns,
 * the skipped-file and preprocessed-file mappings, statistics, caches, labels and per-type entry
 * point URLs. It also builds parsers, type-analysis compilers, batch services and match contexts.
 * Most members are abstract. The defaults either return empty, false or null, or build on other
 * members, as getAllSourceFiles and getRelativeOriginalFile do. Several values come as setter and
 * getter pairs, so a later step reads what an earlier one stored on the same instance.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ConstantsTypeState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.CoreFilesGetter;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.reachability.ReachabilityData;
import io.mend.analysis.reachability.hashing.TypeHashBuilders;
import io.mend.analysis.types.compilers.ParametersBinder;
import io.mend.analysis.types.util.StaticTypeMappings;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.ScopeAndName;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.IParsedFileCache;
import io.mend.core.IProgressIndicator;
import io.mend.core.ISymbolTable;
import io.mend.core.Language;
import io.mend.core.dto.SkipReason;
import io.mend.core.dto.StatsDto;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.util.IThrottler;
import io.mend.core.util.Pair;
import io.mend.core.util.PathComparator;
import io.mend.core.util.ProbabilityLevel;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public interface IProjectContext {

    /**
     * Returns a probability level for whether the given index range of the file produces HTML, or
     * null when no level is available.
     */
    ProbabilityLevel quitePossiblyProducesHtmlOrNull(Path path, int startIndex, int endIndex);

    int getNumberOfThreadsToBeUsed();

    StatsDto getStats();

    void setStats(StatsDto statsDto);

    /**
     * Maps each type to an insertion-ordered set of names of initially tainted data for the given
     * entry method, with the relevant main function names as input.
     */
    Map<ArType, LinkedHashSet<String>> getInitiallyTaintedData(ArMethod typeToUseAsEntryPoint,
                                                               Set<String> relevantMainFuncNames);

    Language getLanguage();

    IParser mkNewParser();

    /**
     * By default the throttler is ignored and the call goes to the no-argument overload, so
     * throttling only takes effect where an implementation overrides this.
     */
    default IParser mkNewParser(IThrottler delayTimeProducer) {
        return mkNewParser();
    }

    Path getRootPath();

    boolean addToSentSarifResultHash(String sarifResultJsonStr);

    ISymbolTable getSymbolTableOrNull();

    Set<String> resolveToTypeFqns(String protocolStyleTypeFqn, ArType referenceInstanceType);

    // Returns Pair<FrameworkRefId,RefingKindId>
    List<Pair<String, String>> getFrameworkSpecificKindRefIdWithRefingKindId(
            ArMethod methodToInterpret, Set<String> frameworkNames);

    /**
     * By default no class has lifecycle hooks, which matches hasFrameworkLifecycleHooks returning
     * false.
     */
    default Set<String> getFrameworkLifecycleHookNamesOrEmpty(ArType classType) {
        return Set.of();
    }

    default boolean hasFrameworkLifecycleHooks() {
        return false;
    }

    CoreFilesGetter getCoreFilesGetter();

    /**
     * Each call builds a new compiler bound to the given parser and state cache.
     */
    ITypeAnalysisCompiler mkNewTypeAnalysisCompiler(IParser parser,
                                                    StateCacheManager<TypeAnalysisValue> stateCacheManager,
                                                    int maxDepthPerPattern, int TB,
                                                    boolean createStatsToBeReported);

    IBatchService mkBatchService();

    /**
     * getRelativeOriginalFile calls this with paths that may not be preprocessed at all, so
     * implementations must also accept plain source paths.
     */
    Path getOriginalFile(Path preprocessedFile);

    boolean isPreprocessedFile(String fileName);

    Path getPreprocessedFullPathByOriginalRelativePath(Path originalRelativePath);

    List<Path> getPreprocessedFilesToAnalyze();

    Set<Path> getPrimarySourceFiles();

    Set<Path> getRelativeNonSkippedSourceFiles();

    void setPrimarySourceFiles(
            Set<Path> primarySourceFiles);

    Set<Path> getSecondarySourceFiles();

    void setSecondarySourceFiles(Set<Path> secondarySourceFiles);

    /**
     * Merges the primary and secondary files into a new set sorted by PathComparator. A path in
     * both sets appears once. Because the result is a fresh set, changing it does not affect the
     * stored sets. Both getters must return non-null sets, since addAll rejects null.
     */
    default Set<Path> getAllSourceFiles() {
        Set<Path> allSourceFiles = new TreeSet<>(PathComparator.INSTANCE);
        allSourceFiles.addAll(getPrimarySourceFiles());
        allSourceFiles.addAll(getSecondarySourceFiles());
        return allSourceFiles;
    }

    ConstantsTypeState getConstantsTypeState();

    /**
     * Each skip is stored with its reason and read back by file through getSkippedFiles.
     */
    void registerSkippedFile(Path file, SkipReason skipReason);

    Map<Path, SkipReason> getSkippedFiles();

    IParsedFileCache getParsedFileCache();

    /**
     * Sets the thread count, or the fallback count where the first is zero.
     */
    void setNumberOfThreadsToBeUsed(int numberOfThreads, int fallbackNumberOfThreadsToBeUsed);

    void registerPreprocessedForOriginalFile(Path originalFile, Path file);

    HeuristicLimits getHeuristicLimits();

    IExternalTypeInfo getExternalTypeInfo();

    IFqnLanguageMatcher getLanguageFqnMatcher();

    Set<Integer> getEntryNodeIds();

    IInternalToDisplayNameConversion getInternalToDisplayNameConversion();

    String getGenericArrayTypeFqn();

    Set <String> getSourceFilePatterns();

    Set<String> getIncludePatterns();

    Set<String> getExcludePatterns();

    Set<String> getSymbolicExcludePatterns();

    /**
     * Patterns added by these three methods are read back through the matching pattern getters
     * above.
     */
    void addSourceFilePatterns(Collection<String> sourceFiles);

    void addIncludePatterns(Collection<String> includeFiles);

    void addExcludePatterns(Collection<String> excludeFiles);

    String translateNativeArrayFqnToProxyFqn(String nativeFqn);

    void evaluateConstants(ArType includedType, int taintAnalysisDepth);

    boolean isKnownToBeDeadCode(ArNode deadCodeCandidate, ArTest containingTest);

    IMatchContext mkMatchContext(ITypeAnalysisSolution typeAnalysisSolution, IMemoryAnalysisSolution memoryAnalysisSolution,
                                 IParser parser);

    ParametersBinder getParametersBinder();

    IDataPortApi getDataPortApi();

    /**
     * Files recorded here are returned by getSourceFilesTranslatedToAr.
     */
    void addSourceFileThatWasTranslatedToAr(Path file);

    Set<Path> getSourceFilesTranslatedToAr();

    ProjectStateCache getProjectStateCache();

    void addImportToType(ArImport importNode, ICallTarget arType);

    ICallTarget getCallTargetForImport(ArImport importNode);

    boolean isDispatchedViaInstance(ArMethodInvocation node, ArMethod arMethod);

    boolean isToBeTreatedLikeAPublicFunctionForEntryPointFinding(ArType arType);

    boolean isReachabilityEntryType(ArType arType);

    ReachabilityData getIncrementalReachabilityData();

    Path getPathForType(ArType arType);

    void addToFileIdsTouchedDuringAnalysis(ArFile arFile);

    int getCountOfFileIdsTouchedDuringAnalysis();

    void createAstsIfNeeded(IProgressIndicator progressIndicator);

    TypeHashBuilders getTypeHashBuilders();

    /**
     * Null by default, so callers must handle languages that have no static type mappings.
     */
    default StaticTypeMappings getStaticTypeMappingsOrNull() {return null;}

    /**
     * Does nothing by default and serves as a hook for work after construction.
     */
    default void finishInitialization() {}

    /**
     * A relative original path is returned unchanged. Only an absolute one goes through
     * FileUtil.relativizeIfPossible against getRootPath.
     */
    default Path getRelativeOriginalFile(Path potentiallyPreprocessedPath) {
        Path file = getOriginalFile(potentiallyPreprocessedPath);
        if (!file.isAbsolute()) {
            return file;
        }
        return FileUtil.relativizeIfPossible(getRootPath(), file);
    }

    /**
     * By default no frameworks are reported for any location, so entry points found at a row and
     * column carry no framework names unless this is overridden.
     */
    default Set<String> mkRelevantFrameworkNamesForEntryPointLocation(Path file, int row, int col) {
        return Set.of();
    }

    void registerEntryPointUrls(ArType arType, UrlData urlData);

    UrlData getEntryPointUrls(ArType arType);

    boolean isMainMethod(ArMethod arMethod);

    void addLabel(ArNode arNode, String value);

    Collection<String> getLabels(ArNode arNode);

    void registerAdditionalReachableFilesConsumer(BiConsumer<Path, Set<Path>> biConsumer);

    void setIncrementalDataAccessor(IIncrementalDataAccessor incrementalDataAccessor);
    IIncrementalDataAccessor getIncrementalDataAccessor();

    void setUserConfig(IUserConfig userConfig);
    IUserConfig getUserConfig();

    void setFileStateHandler(IProtocolFileStateHandler fileStateHandler);
    IProtocolFileStateHandler getFileStateHandlerOrNull();

    /**
     * Returned as a ConcurrentHashMap, so the shared pairs support concurrent reads and updates
     * from several analysis threads.
     */
    ConcurrentHashMap<String, String> getGlobalKeyValuePairs();
    /**
     * By default only the given name is returned, with no aliases, and referenceArStmt is ignored.
     */
    default List<ScopeAndName> mkListWithSelfAndAliases(ScopeAndName getsFormattedAsSelf, ArNode referenceArStmt) {
        return List.of(getsFormattedAsSelf);
    }
    /**
     * Defaults to the shared DUMMY preparation rather than null, so callers can use the result
     * without a null check.
     */
    default IIncrementalDataSavePreparation mkIncrementalDataSavePreparation() {
        return IIncrementalDataSavePreparation.DUMMY;
    }

    /**
     * By default no type is filtered out of traces.
     */
    default boolean shouldFilterOutTypeForTrace(ArType arType) {return false;}

    /**
     * With no override, every fact id and correlation key yields null.
     */
    default String getExternalProjectFactOrNull(String factId, String correlationKey) {
        return null;
    }
}
