/*
 * Holds one process-wide, mutable set of analysis settings, built lazily by getInstance from field
 * defaults and then overridden from environment variables. Construction first reads a set of named
 * variables, each with its own parsing rule, and then, by reflection, tries a variable for every
 * instance field that is neither static nor final, so later sources replace earlier ones. Instance
 * accessors lock the object itself (Lombok's @Synchronized uses $lock, which is this), while the
 * static methods lock the class. The temp directory is created on first request, and when they are
 * not set explicitly the diagnostic and incremental directories are created inside it. Feature
 * flags are described by records that pair a flag name with derived environment variable names and
 * a lambda that writes the matching field; removed flags keep a record but no setter.
 */
package io.mend.analysis.utils;

import ch.qos.logback.classic.Level;

import com.google.common.base.Strings;

import io.mend.core.Language;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.SimpleValueParsing;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;
import lombok.Synchronized;
import lombok.extern.slf4j.Slf4j;

/**
 * Single shared settings object; the reflection in setFieldsFromEnvironmentValues and
 * logAllConfigurationValues walks the declared fields, so each new non-static, non-final field
 * becomes settable from the environment and appears in the configuration log without further code.
 */
@DoNotObfuscate
@Slf4j
public class Configuration {
    /**
     * Public, unlike the other environment variable names here, and not read anywhere inside this
     * class.
     */
    public static final String ACTIVATE_DIAGNOSTIC = "MEND_ACTIVATE_DIAGNOSTIC";
    /**
     * Names of environment variables that setFieldsFromEnvironmentValues reads one by one, each
     * with its own override rule; the reflective loop there may still read further variables for
     * other fields.
     */
    private static final String MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR = "MEND_SAST_CUSTOM_RULES_DIR";
    private static final String USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS = "MEND_USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS";
    private static final String LOG_LEVEL = "MEND_LOG_LEVEL";
    private static final String DELETE_TEMP_DIR = "MEND_DELETE_TEMP_DIRECTORY";
    private static final String ENFORCE_INCREMENTAL = "MEND_SAST_ENFORCE_INCREMENTAL";
    private static final String MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION = "MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION";
    private static final String MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH = "MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH";
    private static final String MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC = "MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC";
    private static final String MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC = "MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC";
    private static final String DEAD_CODE_ANALYSIS = "DEAD_CODE_ANALYSIS";
    /**
     * These three names keep a mixed-case suffix, and System.getenv lookups are case-sensitive on
     * POSIX systems, so the variables must be set exactly as spelled.
     */
    private static final String MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP = "MEND_SAST_CONFIG_SaveSarifResultsToTmp";
    private static final String MEND_SAST_CONFIG_SARIF_FILE = "MEND_SAST_CONFIG_SarifFile";
    private static final String MEND_SAST_CONFIG_ERROR_FILE = "MEND_SAST_CONFIG_ErrorFile";
    private static final String SKIP_FILE_CLEANUP = "MEND_SAST_SKIP_FILE_CLEANUP";
    private static final String ENABLE_WEAK_ENTRY_POINT_HEURISTICS = "MEND_SAST_ENABLE_WEAK_ENTRY_POINT_HEURISTICS";

    // Lombok's @Synchronized accessors lock $lock; it is this instance, so they exclude the
    // synchronized methods below too.
    private final Object $lock = this;

    /**
     * Built by getInstance and cleared by resetInstanceForTests, both holding the class lock; null
     * means the next getInstance builds a fresh object and reads the environment again.
     */
    private static Configuration INSTANCE = null;

    /**
     * Only the getter is generated here; the hand-written setCacheDir stores the canonical path,
     * while a value taken from the reflective environment loop is stored as given.
     */
    @Getter(onMethod_ = @Synchronized)
    private String cacheDir; // stores cache if created

    // stores data about analyzed files
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int cacheArFileNumOfHeapEntities = 1000;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long cacheArFileMaxHeapVolume = Long.MAX_VALUE;

    // stores data about state of the call graph and pdg graph
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int cacheStateNumOfHeapEntities = 10000;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long cacheStateMaxHeapVolume = Long.MAX_VALUE;

    /**
     * The L suffix makes the product long: 15*1024*1024*1024 = 16,106,127,360 bytes, which would
     * overflow an int, whose maximum is 2,147,483,647.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long cacheCloseOnLowDiskThresholdBytes = 15*1024L*1024*1024;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long cacheCloseOnLowDiskThresholdPercent = 15;

    /**
     * Also written by the setter lambda of a FEATURE_FLAG_DESCRIPTORS entry, not only through its
     * own setter.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean useHitLimitsInAnalysisState = false;

    /**
     * Defaults to the java.io.tmpdir system property as given; only values passed through
     * setSolverDebugDir are canonicalised.
     */
    @Getter(onMethod_ = @Synchronized)
    private String solverDebugDir = System.getProperty("java.io.tmpdir");
    
    /**
     * Initialised while the object is still being built, from the DEFAULT_SOLVER_DEBUG_LEVEL
     * variable via mkDefaultSolverDebugLevel; the helper reads only the environment and the
     * logger.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private SolverDebugLevel solverDebugLevel = mkDefaultSolverDebugLevel();

    /**
     * Overridden during the environment pass through logback's Level.toLevel, which falls back to
     * INFO.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private Level logLevel = Level.INFO;
    
    /**
     * Prefix handed to Files.createTempDirectory, which appends a generated unique suffix to it.
     */
    public static final String SAST_TEMP_DIR_PREFIX = "sast_temp_";
    /**
     * Only a setter is generated; getTempDir is hand-written so that a null value triggers lazy
     * creation and a path that was set but does not exist yet is created on read.
     */
    @Setter(onMethod_ = @Synchronized)
    private String tempDir = null;
    /**
     * Default true, but the environment pass can turn it off through the delete-temp variable, the
     * skip-cleanup variable, or a TRACE default solver level.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean deleteTempDir = true;    

    /**
     * Each entry gives the flag name, its default, whether an environment variable may override
     * it, whether a change needs a full scan, and a lambda that assigns the matching private field
     * directly, which nested code of this class is allowed to do. Nothing inside this class reads
     * the list. Wrapping List.of in an ArrayList gives a list that can still be added to at run
     * time.
     */
    public static final List<FeatureFlagDescriptor> FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(
        List.of(
            new FeatureFlagDescriptor(
                "3x.engine.resolveValueOfStaticConstForCVC",
                false,
                true,
                true,
                (value, config) -> config.resolveValueOfStaticConstForCVCEnabled = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.normalizeTmpVarNamesInTraces",
                false,
                true,
                true,
                (value, config) -> config.normalizeTmpVarNamesInTraces = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.useTraceFinderV2",
                false,
                true,
                true,
                (value, config) -> config.useTraceFinderV2 = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.generateSarifFragmentPerSourceBasedOnPhysicalLocation",
                false,
                true,
                true,
                (value, config) -> config.generateSarifFragmentPerSourceBasedOnPhysicalLocation = value
            ),
            new FeatureFlagDescriptor(
                "3x.engine.javascript.nonUserInputEntries",
                true,
                true,
                true,
                (value, config) -> config.nonUserInputEntries = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.javascript.metaRouterEntryPoints",
                false,
                true,
                true,
                (value, config) -> config.metaRouterEntryPoints = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.createEntryPointsForAllPublicMethods",
                false,
                true,
                true,
                (value, config) -> config.createEntryPointsForAllPublicMethods = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.publicMethodEntryPointsArgumentsTainted",
                false,
                true,
                true,
                (value, config) -> config.publicMethodEntryPointArgumentsTainted = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.logEntryCandidates",
                false,
                true,
                false,
                (value, config) -> config.logEntryCandidates = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.logCallGraphsOnFileLevel",
                false,
                true,
                false,
                (value, config) -> config.logCallGraphsOnFileLevel = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.relevantTypeWidening",
                false,
                false,
                true,
                (value, config) -> config.relevantTypeWidening = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.correctedTaintSourceIdentification",
                false,
                true,
                true,
                (value, config) -> config.correctedTaintSourceIdentification = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.jest.name.mapper.js",
                false,
                true,
                false,
                (value, config) -> config.jestNameMapper = value
            ),
            new FeatureFlagDescriptor(
                "gen2.engine.ts.config.name.mapper.js",
                false,
                true,
                true,
                (value, config) -> config.tsConfigNameMapper = value
            ),
            new FeatureFlagDescriptor("gen2.engine.use.hit.limits.in.analysis.state",
                false,
                true,
                false,
                (value, config) -> config.useHitLimitsInAnalysisState = value),
            new FeatureFlagDescriptor("gen2.engine.cpp.resolve.includes.locally.to.all.files",
                false,
                true,
                true,
                (value, config) -> config.cppResolveIncludesLocallyToAllFiles = value),
            new FeatureFlagDescriptor("gen2.engine.cxx.allow.compiler.options.via.config",
                false,
                true,
                true,
                (value, config) -> config.cxxAllowCompilerOptionsViaConfig = value),
            new FeatureFlagDescriptor("gen2.engine.java.support.isolated.calls",
                false,
                true,
                true,
                (value, config) -> config.javaSupportIsolatedCalls = value),
            new FeatureFlagDescriptor("gen2.engine.chainedCallReturnTypeApplicationForAllLanguages",
                false,
                true,
                true,
                (value, config) -> config.chainedCallReturnTypeApplicationForAllLanguages = value),
            new FeatureFlagDescriptor("gen2.engine.java.loadJavaLangTypeInfoFromDb",
                false,
                true,
                false,
                (value, config) -> config.loadJavaLangTypeInfoFromDb = value),
            new FeatureFlagDescriptor("gen2.engine.java.read.swagger.yaml.files",
                false,
                true,
                true,
                (value, config) -> config.javaReadSwaggerYamlFiles = value)
        )
    );

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean allBatchesCache = true;

    /**
     * Written by the first FEATURE_FLAG_DESCRIPTORS entry as well as by its own setter.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean resolveValueOfStaticConstForCVCEnabled = false; 

    //if set to true tmp variables names (like $tmp42) will be replaced by props variables names

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean normalizeTmpVarNamesInTraces = true;

    /**
     * Like every field here, its value can also come from the reflective environment loop, parsed
     * into an int.
     */
    @Getter(onMethod_ = @Synchronized) // this uses threads so protect access
    @Setter(onMethod_ = @Synchronized)
    private int maxTypeAnalysisPathLength = 0; // 0 disables this feature. -1 limit to the size of the library, typically 8

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxMemoryAnalysisPathLength = 0; // 0 disables this feature. -1 limit to the size of the library, typically 8

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxProtocolPathLength = 0; // 0 disables this feature. -1 limit to the size of the library, typically 8

    /**
     * This field and the flag fields below it up to tsConfigNameMapper are also written by
     * FEATURE_FLAG_DESCRIPTORS lambdas, except enableSolverStateSizeProfiling,
     * collectCandidatesConfig and enableWeakEntryPointHeuristics.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean nonUserInputEntries = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean metaRouterEntryPoints = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean useTraceFinderV2 = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean generateSarifFragmentPerSourceBasedOnPhysicalLocation = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean createEntryPointsForAllPublicMethods = false;

    // Indicate if the arguments of public methods are tainted
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean publicMethodEntryPointArgumentsTainted = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean logEntryCandidates = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean logCallGraphsOnFileLevel = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enableSolverStateSizeProfiling = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean relevantTypeWidening = true;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean correctedTaintSourceIdentification = false;

    /**
     * Also returned, without locking, by shouldCollectCandidates, beside the generated
     * isCollectCandidatesConfig.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean collectCandidatesConfig = false;

    // Enable weak entry point heuristics (e.g., __init__, get_queryset for Python)
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enableWeakEntryPointHeuristics = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean jestNameMapper = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean tsConfigNameMapper = false;

    /**
     * Flags that no longer map to any field; each keeps the name, its last default and whether a
     * change needed a full scan, plus a release label. The records hold no setter, so nothing here
     * can apply them to a configuration.
     */
    public static final List<RemovedFeatureFlagDescriptor> REMOVED_FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(
        List.of(
                new RemovedFeatureFlagDescriptor(
                    "3x.engine.multithreading",
                    true,
                    false,
                    "2024.9.2"
                ),
                new RemovedFeatureFlagDescriptor(
                    "3x.engine.retroactiveTainting",
                    true,
                    true,
                    "2024.9.2"
                ),
                new RemovedFeatureFlagDescriptor(
                    "3x.engine.logExcludedAndAnalyzedFiles",
                true, 
                false, 
                        "2024.9.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "3x.engine.java.jsp",
                    true, true, "2024.11.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "3x.engine.csharp.webForms",
                    true, true, "2024.11.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "3x.engine.csharp.razor",
                    true, true, "2024.11.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.incremental.shortcut",
                    true, false, "2024.11.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.candidates.declarations",
                    false, false, "2025.3.1"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.generic.entry.finder.js",
                    false, true, "2025.6.2"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.python.curlyTemplates",
                    true, true, "2026.1.1"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.low.probability.findings",
                    true, true, "2026.1.1"
                ),
                new RemovedFeatureFlagDescriptor(
                        "gen2.engine.cache.close.on.low.disk",
                    true, false, "2026.1.1"
                ),
                new RemovedFeatureFlagDescriptor("gen2.engine.cpp.incremental.ast.generation",
                        true, false, "2026.1.1"),
                new RemovedFeatureFlagDescriptor("gen2.engine.entry.finder.incremental.js",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("gen2.engine.type.incremental",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("3x.engine.callbackAnalysis",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("gen2.engine.candidates.collection",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("gen2.engine.log.js.name.mappers.js",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("gen2.engine.resolution.with.file.summaries",
                                                 true, false, "2026.1.2"),
                new RemovedFeatureFlagDescriptor("gen2.engine.js.angular.component.support",
                                                 true, false, "2026.1.2")
        )
    );

    /**
     * Because the boolean field name starts with "is", Lombok generates isDiagnosticScan() and
     * setDiagnosticScan(); getDiagnosticScanPhaseQueryFile and getDiagnosticDir both test it.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean isDiagnosticScan = false;
    
    /**
     * Has a getter but no setter; only activateDiagnostic or the reflective environment loop turns
     * it on, and nothing in this class turns it back off.
     */
    @Getter(onMethod_ = @Synchronized)
    private boolean isDiagnosticToolActivated = false;
    
    /**
     * Read only through getDiagnosticScanPhaseQueryFile, which hides it unless isDiagnosticScan is
     * true.
     */
    private Path diagnosticScanPhaseQueryFile = null;
    
    public static final String SAST_DIAGNOSTIC_DIR_PREFIX = "sast_diagnostic";
    /**
     * Either set through setDiagnosticDir, which canonicalises it, or created lazily by
     * getDiagnosticDir when a diagnostic mode is on.
     */
    private String diagnosticDir = null;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean deleteDiagnosticDir = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean fullScan = true;
    /**
     * 1000*20 = 20,000 ms.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long minTimeForIncrementalScanMs = 1000*20; //20s
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int minPercentForIncrementalScan = 50;

    /**
     * Set from the no-incremental-scan-optimization variable when that variable is non-empty.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean disableFullScanOptimization = false;
    
    /**
     * Only a setter is generated; getIncrementalDir creates the directory on first read when the
     * field is still null.
     */
    @Setter(onMethod_ = @Synchronized)
    private String incrementalDir = null;

    /**
     * 60*60 = 3,600 s; the environment pass replaces it only with a positive int, so the largest
     * value it can set is Integer.MAX_VALUE seconds even though the field is long.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long maxTimeForJSTranspilerSec = 60*60; //in seconds, 1h in default

    /**
     * 4*60*60 = 14,400 s; overridden by the same positive-int rule as the transpiler timeout.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long maxTimeForRustAstCreatorSec = 4*60*60; //in seconds, 4h in default

    /**
     * 1024*1024 = 1,048,576 bytes.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long maxFileSizeBytes = 1024*1024; //store files up to 1MB

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxLineSize = 1024; // chose line shorter than that
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean visitUnsupportedToken = true; //value 'true' make dataflow process more statements for IR files
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean deadCodeAnalysis = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean treatIdentifierCallbackAsTarget = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean remediationProcedure = true;
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod = 1;
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation = false;
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean javaSkipNonConstructorInitCode = false;
    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean javaSkipEnumConstantConstructorCalls = true;
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enableLazy = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean useTaintTransformerDefaultSemantics = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxComponentDetailSegments = 3;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int numberOfThreads = 0; //0 means system dependent value

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean useProxy = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enableSupportForJavaFrameworkNetty = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enableSupportForFrameworkJuliet = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int filesLimit = -1; // no limit

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean filterByExternalTypeInfoWhenStaticallyResolvingTypes = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxSubtypesToUseWhenAddingTypesFromDeclarations = 10;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean arTypeProxyCachesNamesOfAccessibleTypes = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int regexProgressBatchSize = 1000;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean computeJustOneTracePerSinkSourcesPair = false;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int traceFindingMaxPrefixLengthToCheckForEquivalence = 4;

    /**
     * No setter is generated, so within this class only the reflective environment loop can give
     * it a value.
     */
    @Getter(onMethod_ = @Synchronized)
    private String usePreconfiguredConfigFile = null;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean requireProjectDirIndicatorFile = false;
    
    /**
     * The environment pass replaces this only with a positive parsed int; 0, negative or
     * non-numeric text keeps 300.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maxNumOfEntriesPerBatch = 300;

    /**
     * Forced to true by the constructor when sarifFile is non-null, after the environment has been
     * read.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean saveSarifResultsToTmp = false;

    /**
     * Stored as a plain string; getSarifFileAsPathOrNull converts it and keeps null as null.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String sarifFile;
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String errorFile;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    public boolean preventSystemExitAfterAnalysis = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean activateThreadMonitoring = false;

    /**
     * A non-empty custom-rules variable replaces it; an empty one cannot clear it back to null.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String customRulesDir = null; // null to not use custom rules

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private long loggerWatchdogWaitingTimeMillis = 1000 * 60 * 10; // 10min

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String additionalEntryPoints = null;
    public static final String ADDITIONAL_ENTRY_POINTS__PUBLIC = "public";
    public static final String ADDITIONAL_ENTRY_POINTS__ALL = "all"; // similar to public but includes also private and protected functions
    public static final String ADDITIONAL_ENTRY_POINTS__SOURCES_AND_SINKS = "sources-and-sinks";

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String debugLanguage = null;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean analyzeAllEntryPointsLocally = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean analyzeBackupEntryPointsLocally = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean logExcludedAndAnalyzedFiles = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean detectVendoredLibraryDuplicates = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean allowAmbiguousFqnUnionFallback = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean allowUnambiguousFqnFallbackWhenUnreachable = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean inferConstructorAssignedFieldTypesFromParameters = true;

    /**
     * When non-null, the public setFieldsFromEnvironmentValues runs the matching
     * SpeedVsRecallScenarioAdaptation on this object before reading any variable.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String speedVsRecallScenario;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean includeLowProbabilityFindings;
    
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean mobileLanguage;
        
    /**
     * Set.of() is immutable, so adding to the default set throws UnsupportedOperationException;
     * replace the whole set through the setter instead.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private Set<String> excludedProtocolLabels = Set.of();

    /**
     * Also returned, without locking, by isTypeBasedIncrementalEnabled.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean useTypeBasedIncremental = true;

    /**
     * Only a setter is generated; the hand-written isResolveCallbackArgumentsForPython reads the
     * field.
     */
    @Setter(onMethod_ = @Synchronized)
    private boolean resolveCallbackArgumentsForPython = false;

    /**
     * No initializer, so false until the enforce-incremental variable or the reflective loop sets
     * it.
     */
    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean enforceIncremental;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean cppMainMethodArgumentsAreTainted;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean gzipCppParseJsons = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean findLanguageSpecificEntryPointsAsynchronouslyIfPossible = true;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean findLanguageAgnosticEntryPointsAsynchronously = true;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean logClangOutputOnInfoLevel = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int maximalTypesResolvedFromDeclarations = 10;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private String cppLanguageLevel = "c++17";

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private int cppAstCleaningMaxPathWeight = 3;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private int maxCppAstGenerationThreads = 15;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean cppDoFileBufferingRatherThanPipeBuffering = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean cppUseMemoryMappedForFileBuffering = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean cppRemoveUnusedAstNodes = true;

    /**
     * Also written by a FEATURE_FLAG_DESCRIPTORS lambda, as are cxxAllowCompilerOptionsViaConfig,
     * javaSupportIsolatedCalls, chainedCallReturnTypeApplicationForAllLanguages,
     * loadJavaLangTypeInfoFromDb and javaReadSwaggerYamlFiles below.
     */
    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean cppResolveIncludesLocallyToAllFiles = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean fillArToGraphDatabase = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private int maxThreadFlowLengthOrZero = 0;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean logTaintSources = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean worklistLevelManagedAsQueueRatherThanStack = false;
    
    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean activateRegexAnalysis = false;

    @Setter(onMethod_ = @Synchronized)
    @Getter(onMethod_ = @Synchronized)
    private boolean cxxAllowCompilerOptionsViaConfig = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean javaSupportIsolatedCalls = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean chainedCallReturnTypeApplicationForAllLanguages = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean loadJavaLangTypeInfoFromDb = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean javaReadSwaggerYamlFiles = false;

    @Getter(onMethod_ = @Synchronized)
    @Setter(onMethod_ = @Synchronized)
    private boolean activateLogicAllowingUseOfTaintSourceAsMainLocation = true;

    /**
     * Private, so getInstance is the only way to obtain the object; field initializers have
     * already run here, so the environment pass overrides the declared defaults.
     */
    private Configuration() {
        // firstCall=true skips the speed-vs-recall adaptation and makes the reflective loop log
        // every field it sets, even when the new value equals the default.
        setFieldsFromEnvironmentValues(true);

        // Runs after the environment pass, so a SARIF path from any source forces saving even when
        // the save variable said false; later calls to the public overload do not repeat this
        // step.
        if (null != sarifFile) {
            saveSarifResultsToTmp = true;
        }
    }

    /**
     * Re-reads the environment into the existing object: it first applies the speed-vs-recall
     * scenario, then lets environment values override what the scenario changed, and logs only
     * fields whose value actually changes.
     */
    public void setFieldsFromEnvironmentValues() {
        setFieldsFromEnvironmentValues(false);
    }
    
    private void setFieldsFromEnvironmentValues(boolean firstCall) {
        if (!firstCall) {
            String speedVsRecallScenario = getSpeedVsRecallScenario();

            if (null != speedVsRecallScenario) {
                // mk builds the adaptation from the scenario string and adaptConfiguration changes
                // this object; every variable read below is applied afterwards and so replaces the
                // scenario's choice for that field.
                SpeedVsRecallScenarioAdaptation speedVsRecallScenarioAdaptation = SpeedVsRecallScenarioAdaptation.mk(speedVsRecallScenario);
                speedVsRecallScenarioAdaptation.adaptConfiguration(this);
            }
        }

        String customRulesDirValue = System.getenv(MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR);
        // An empty string counts as unset, so a blank variable leaves the current directory in
        // place.
        if (!Strings.isNullOrEmpty(customRulesDirValue)) customRulesDir = customRulesDirValue; //Possible override
        log.debug("Global var: {}={}", "customRulesDir", customRulesDir);

        //Feature Flag
        String taintTransformerSemanticsValue = System.getenv(USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS);
        // Boolean.valueOf is true only for "true" in any letter case; any other non-empty text,
        // such as "yes" or "1", sets false.
        if (!Strings.isNullOrEmpty(taintTransformerSemanticsValue))
            useTaintTransformerDefaultSemantics = Boolean.valueOf(taintTransformerSemanticsValue); // possible override
        log.debug("Global var: {}={}", "useTaintTransformerDefaultSemantics", useTaintTransformerDefaultSemantics);

        String logLevelValue = System.getenv(LOG_LEVEL);
        // Level.toLevel maps unknown names to the INFO fallback: "debug" gives DEBUG, while
        // "verbose" gives INFO.
        if (!Strings.isNullOrEmpty(logLevelValue)) logLevel = Level.toLevel(logLevelValue, Level.INFO);
        log.debug("Global var: {}={}", "logLevel", logLevel);

        String deleteTempDirValue = System.getenv(DELETE_TEMP_DIR);
        // With the delete variable unset or empty and the default solver level string exactly
        // "TRACE", temp files are kept; the comparison is case-sensitive, so "trace" does not
        // count.
        if (Strings.isNullOrEmpty(deleteTempDirValue) && Objects.equals("TRACE", mkDefaultSolverDebugLevelAsString())) {
            deleteTempDir = false;
        } else if (!Strings.isNullOrEmpty(deleteTempDirValue)) {
            // With the variable unset and a level other than TRACE, neither branch runs and the
            // current value stays.
            deleteTempDir = Boolean.valueOf(deleteTempDirValue);
        }
        log.debug("Global var: {}={}", "deleteTempDir", deleteTempDir);

        String skipFileCleanupValue = System.getenv(SKIP_FILE_CLEANUP);
        if (!Strings.isNullOrEmpty(skipFileCleanupValue)) {
            // Inverted and applied after the delete rule, so it wins: delete=true together with
            // skip=true ends with deleteTempDir false.
            deleteTempDir = !Boolean.valueOf(skipFileCleanupValue);
        }
        log.debug("Global var: {}={}", "deleteTempDir", deleteTempDir);

        String enforceIncrementalValue = System.getenv(ENFORCE_INCREMENTAL);
        if (!Strings.isNullOrEmpty(enforceIncrementalValue))
            enforceIncremental = Boolean.valueOf(enforceIncrementalValue);
        // enforceIncremental has no initializer, so it stays false unless this variable or the
        // reflective loop sets it.
        log.debug("Global var: {}={}", "enforceIncremental", enforceIncremental);

        String weakEntryPointValue = System.getenv(ENABLE_WEAK_ENTRY_POINT_HEURISTICS);
        if (!Strings.isNullOrEmpty(weakEntryPointValue))
            enableWeakEntryPointHeuristics = Boolean.valueOf(weakEntryPointValue);
        log.debug("Global var: {}={}", "enableWeakEntryPointHeuristics", enableWeakEntryPointHeuristics);

        String noIncrementalOptimizationValue = System.getenv(MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION);
        if (!Strings.isNullOrEmpty(noIncrementalOptimizationValue))
            disableFullScanOptimization = Boolean.valueOf(noIncrementalOptimizationValue);
        log.debug("Global var: {}={}", "disableFullScanOptimization", disableFullScanOptimization);

        // The helper returns -1 for unset, empty or non-numeric text, and the > 0 test also
        // ignores 0 and negatives; "0" or "abc" both keep the default 300.
        int maxEntriesPerBatchValue = getIntValueForEnvVar(MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH);
        if (maxEntriesPerBatchValue > 0) maxNumOfEntriesPerBatch = maxEntriesPerBatchValue;
        log.debug("Global var: {}={}", "maxNumOfEntriesPerBatch", maxNumOfEntriesPerBatch);

        int jsTranspilerTimeValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC);
        // The int widens to the long field; the same positive-only rule applies to the Rust
        // timeout below.
        if (jsTranspilerTimeValue > 0) maxTimeForJSTranspilerSec = jsTranspilerTimeValue;
        log.debug("Global var: {}={}", "maxTimeForJSTranspilerSec", maxTimeForJSTranspilerSec);

        int rustAstCreatorTimeValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_RUST_AST_CREATOR_SEC);
        if (rustAstCreatorTimeValue > 0) maxTimeForRustAstCreatorSec = rustAstCreatorTimeValue;
        log.debug("Global var: {}={}", "maxTimeForRustAstCreatorSec", maxTimeForRustAstCreatorSec);

        String deadCodeAnalysisValue = System.getenv(DEAD_CODE_ANALYSIS);
        if (!Strings.isNullOrEmpty(deadCodeAnalysisValue)) deadCodeAnalysis = Boolean.valueOf(deadCodeAnalysisValue);
        log.debug("Global var: {}={}", "deadCodeAnalysis", deadCodeAnalysis);


        String saveSarifValue = System.getenv(MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP);
        if (!Strings.isNullOrEmpty(saveSarifValue)) saveSarifResultsToTmp = Boolean.valueOf(saveSarifValue);
        log.debug("Global var: {}={}", "saveSarif", saveSarifResultsToTmp);

        String sarifFileValue = System.getenv(MEND_SAST_CONFIG_SARIF_FILE);
        // An empty variable is ignored, so an existing path cannot be cleared from the
        // environment.
        if (!Strings.isNullOrEmpty(sarifFileValue)) sarifFile = sarifFileValue;
        log.debug("Global var: {}={}", "sarifFilePath", sarifFile);

        String errorFileValue = System.getenv(MEND_SAST_CONFIG_ERROR_FILE);
        if (!Strings.isNullOrEmpty(errorFileValue)) errorFile = errorFileValue;
        log.debug("Global var: {}={}", "errorFilePath", errorFile);

        // Set every non-static, non-final field from its matching environment variable, if present
        for (Field field : getClass().getDeclaredFields()) {
            // Runs after every named variable above, so whenever a field's variable is present and
            // parses, this loop has the final say, over the named rules and the scenario
            // adaptation too.
            int modifiers = field.getModifiers();
            // Excluding final and static members leaves out $lock, INSTANCE and every constant;
            // public instance fields such as preventSystemExitAfterAnalysis are still included.
            if (0 == (modifiers & (Modifier.FINAL | Modifier.STATIC))) {
                String envVarName = HeuristicLimits.mkEnvVarNameForField(field.getName());
                String valAsString = System.getenv(envVarName);
                // Unlike the named checks above, only null counts as missing, so an empty but
                // present variable still goes to the parser.
                if (null != valAsString) {
                    Object val = SimpleValueParsing.parseAsOrNull(valAsString, field.getType(), "env var " +  envVarName);
                    // A null result leaves the field unchanged.
                    if (null != val) {
                        // Needed because almost every field is private.
                        field.setAccessible(true);
                        try {
                            // Compares before writing so that later calls log only real changes;
                            // the first call logs every field it sets.
                            boolean valuesDiffer = !Objects.equals(val, field.get(this));
                            field.set(this, val);
                            if (firstCall || valuesDiffer) {
                                log.info("Setting configuration '{}' from environment variable '{}': {}",
                                        field.getName(), envVarName, valAsString);
                            }
                        } catch (Exception ex) {
                            // Any failure, such as Field.set throwing IllegalArgumentException for
                            // a value of the wrong type, is logged with the exception, and the
                            // loop carries on with the next field.
                            log.warn("Unable to set configuration '{}' from environment variable '{}' using value '{}'",
                                    field.getName(), envVarName, valAsString, ex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns -1 as a "no value" marker for unset, empty or unparsable text, logging an error only
     * in the unparsable case; callers check for a positive result.
     */
    private static int getIntValueForEnvVar(String envVarName) {
        String value = System.getenv(envVarName);
        if (Strings.isNullOrEmpty(value)) return -1;
        
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error("Global var {} is not a number.", envVarName);
            return -1;
        }
    }

    /**
     * Locks the class, so concurrent first calls build only one object; the first call also reads
     * the whole environment.
     */
    public static synchronized Configuration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Configuration();
        }
        return INSTANCE;
    }

    /**
     * The next getInstance builds a new object and reads the environment again; references handed
     * out earlier keep pointing to the old object.
     */
    public static synchronized void resetInstanceForTests() {
        INSTANCE = null;
    }

    /**
     * Lists every instance field, including those without getters, by reflection, so new fields
     * show up with no change here; getInstance may construct the object first.
     */
    public static synchronized void logAllConfigurationValues() {
        Configuration instance = Configuration.getInstance();
        log.info(">> Configuration values:");
        // Sorting by name gives alphabetical output, since getDeclaredFields promises no
        // particular order.
        Field[] fields = Configuration.class.getDeclaredFields().clone();
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            // isSynthetic leaves out synthetic fields, which are not declared in the source.
            if (0 == (modifiers & (Modifier.FINAL | Modifier.STATIC)) && !field.isSynthetic()) {
                field.setAccessible(true);
                try {
                    log.info("  {} = {}", field.getName(), field.get(instance));
                } catch (Exception ex) {
                    // A field that cannot be read is still listed, with the exception message in
                    // place of its value.
                    log.warn("  {} = <unable to read value: {}>", field.getName(), ex.getMessage());
                }
            }
        }
    }

    public synchronized void setCacheDir(String cacheDirectory) {
        // Stores the canonical path; if canonicalisation throws IOException, the argument is kept
        // as given.
        cacheDir = toCanonical(cacheDirectory);
    }

    public synchronized void setSolverDebugDir(String solverDebugDir) {
        this.solverDebugDir = toCanonical(solverDebugDir);
    }

    /**
     * Enum.valueOf is case-sensitive and rejects unknown names; any failure logs a warning and
     * yields INFO, so "trace" in lower case becomes INFO.
     */
    private synchronized SolverDebugLevel mkDefaultSolverDebugLevel() {
        String resultAsString = mkDefaultSolverDebugLevelAsString();
        try {
            return SolverDebugLevel.valueOf(resultAsString);
        } catch (Exception ex) {
            log.warn("Unable to parse as {}: '{}', reverting to INFO", SolverDebugLevel.class.getName(), resultAsString);
            return SolverDebugLevel.INFO;
        }
    }

    /**
     * Returns "OFF" when DEFAULT_SOLVER_DEBUG_LEVEL is unset; public and static so the environment
     * pass can compare it to "TRACE" without a solver level enum.
     */
    public static String mkDefaultSolverDebugLevelAsString() {
        return System.getenv().getOrDefault("DEFAULT_SOLVER_DEBUG_LEVEL", "OFF");
    }

////////////// TEMP DIR  ////////////////
    public synchronized String getTempDir() {
        // The first call creates a fresh directory under the default temp location, named
        // sast_temp_ plus a generated suffix.
        if (tempDir == null) {
            this.tempDir = createDirInTemp(null, SAST_TEMP_DIR_PREFIX);
        }
        File tempDirAsFile = Path.of(tempDir).toFile();
        // Recreates the directory if it was removed after creation, or if a path set through
        // setTempDir does not exist yet.
        if (!tempDirAsFile.exists()) {
            tempDirAsFile.mkdirs();
        }
        return tempDir;
    }
    
    /**
     * Goes through getTempDir, so it also creates the directory when needed.
     */
    public synchronized Path getTempDirAsPath() {return Path.of(getTempDir()); }

    public boolean shouldCollectCandidates() {
        return collectCandidatesConfig;
    }

    /**
     * Depends only on the argument: true for JavaScript and false for every other language; no
     * configuration field affects it.
     */
    public boolean shouldResolveWithFileSummaries(Language language) {
        return language.equals(Language.JavaScript);
    }

///////////////////// DIAGNOSTIC SETTINGS ///////////////////////////////////////////

    public synchronized void activateDiagnostic() {
        // One-way switch that makes getDiagnosticDir hand out a directory even outside a
        // diagnostic scan.
        this.isDiagnosticToolActivated = true;
    }

    public synchronized void setDiagnosticScanPhaseQueryFile(Path diagnosticQueryFile) {
        this.diagnosticScanPhaseQueryFile = toCanonical(diagnosticQueryFile);
    }

    /**
     * Returns null whenever isDiagnosticScan is false, even if a file was set earlier.
     */
    public synchronized Path getDiagnosticScanPhaseQueryFile() {
        if (!isDiagnosticScan()) return null;
        return diagnosticScanPhaseQueryFile;
    }
    
    public synchronized void setDiagnosticDir(String diagnosticDir) {
        this.diagnosticDir = toCanonical(diagnosticDir);
    }
    
    public synchronized String getDiagnosticDir() {
        // Returns null unless a diagnostic scan is running or the tool was activated.
        if (!(isDiagnosticScan() || isDiagnosticToolActivated())) return null;
                
        if (diagnosticDir == null) {
            // Nests under the temp directory, e.g. temp dir <tmp>/sast_temp_123 gives parent
            // <tmp>/sast_temp_123/sast_diagnostic and a result named sast_diagnostic plus a
            // generated suffix inside it.
            this.diagnosticDir = createDirInTemp(Path.of(getTempDir(), SAST_DIAGNOSTIC_DIR_PREFIX).toString(), SAST_DIAGNOSTIC_DIR_PREFIX);
        } 
        return diagnosticDir;
    }
    public synchronized Path getDiagnosticDirAsPath() {return Path.of(getDiagnosticDir());}

/////////////////// Incremental part prefix ////////////////////////////////////////
    public synchronized String getIncrementalDir() {
        // Created once inside the temp directory, which getTempDir itself creates first if needed,
        // e.g. <tmp>/sast_temp_123/sast_incremental_ plus a generated suffix.
        if (this.incrementalDir == null) {
            this.incrementalDir = createDirInTemp(getTempDir(), "sast_incremental_");
        }
        return this.incrementalDir;
    }

    public synchronized Path getIncrementalDirAsPath() {return Path.of(getIncrementalDir());}

    /**
     * Both accessors map null to null instead of passing it to Path.of.
     */
    public Path getSarifFileAsPathOrNull() { return null == sarifFile ? null : Path.of(sarifFile); }
    public Path getErrorFileAsPathOrNull() { return null == errorFile ? null : Path.of(errorFile); }
    
    /**
     * Returns the same field as the generated isUseTypeBasedIncremental.
     */
    public boolean isTypeBasedIncrementalEnabled() {
        return useTypeBasedIncremental;
    }

    public boolean isResolveCallbackArgumentsForPython() {
        return resolveCallbackArgumentsForPython;
    }

/////////////////특정한 목적을 위해 임의로 만들어 세팅하는 dir ///////////////////////////////////////
    
    private synchronized String createDirInTemp(String parentDir, String defaultPrefix) {
        log.trace(">> createDirInTemp parentDir: {}, defaultPrefix: {}", parentDir, defaultPrefix);
        String result;

        try {
            if (parentDir == null) {
                // Without a parent, the new directory goes into the default temp location given by
                // java.io.tmpdir.
                result = Files.createTempDirectory(defaultPrefix).toString();
            } else {
                // createDirectories makes the parent and any missing ancestors and succeeds if
                // they already exist; createTempDirectory then adds a unique name that starts with
                // the prefix.
                result = Files.createTempDirectory(Files.createDirectories(Path.of(parentDir)), defaultPrefix).toString();
            }

            // The path handed back is the canonical form, so symbolic links and relative segments
            // are resolved before it is stored by the callers.
            result = toCanonical(result);
            Path resultAsPath = Path.of(result);
            if(!resultAsPath.toFile().exists()) {
                // do not fail if that happens during parallel access
                Files.createDirectories(resultAsPath);
            }
            log.trace("<< createDirInTemp returns: {}", result);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so getTempDir, getDiagnosticDir and
            // getIncrementalDir pass them on as RuntimeException.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Falls back to the input unchanged when getCanonicalPath throws IOException; any other
     * exception propagates to the caller.
     */
    private synchronized String toCanonical(String dirOrFile) {
        String result = dirOrFile;
        try {
            result = Path.of(dirOrFile).toFile().getCanonicalPath();
        } catch (IOException ignore) {
        }
        return result;
    }
    /**
     * Path variant used for the diagnostic query file, with the same IOException fallback to the
     * argument.
     */
    private synchronized Path toCanonical(Path dirOrFile) {
        Path result = dirOrFile;
        try {
            result = Path.of(dirOrFile.toFile().getCanonicalPath());
        } catch (IOException ignore) {
        }
        return result;
    }

    /**
     * Describes one feature flag; setter receives the value and the configuration to change, and
     * the boolean components are plain data for whoever reads the list.
     */
    public record FeatureFlagDescriptor(String name, boolean defaultValue, boolean canBeOverwrittenWithEnvVar,
            boolean changeRequiresFullScan, BiConsumer<Boolean, Configuration> setter) {
        
        public List<String> mkEnvVarNames() {
            // Dots become underscores and the result is upper-cased behind a fixed prefix:
            // "3x.engine.useTraceFinderV2" yields a name ending in _3X_ENGINE_USETRACEFINDERV2 and
            // a second one ending in _GEN2_ENGINE_USETRACEFINDERV2.
            String originalCandidate = "MEND_SAST_FEATURE_" + name.replace(".", "_").toUpperCase();
            // For names without the 3x.engine part the replace changes nothing, so both entries of
            // the returned list are the same string.
            return List.of(
                    originalCandidate,
                    originalCandidate.replace("_3X_ENGINE_", "_GEN2_ENGINE_")
            );
        }
    }

    /**
     * Describes a flag that is no longer applied; it has no setter and no derived environment
     * variable names.
     */
    public record RemovedFeatureFlagDescriptor(String name, boolean lastDefaultValue, boolean changeRequiresFullScan,
            String removedFromCodeInSprint) {
    }

}
