/*
 * Holds debug switches read once from environment variables during class initialization, plus
 * hooks that the analysis calls at fixed points. Most hooks first test a static flag, id or regex
 * predicate and return at once when it is unset. When a hook's condition holds, it does one of
 * four things: logs through slf4j, appends JSON lines to a file, times phases in per-thread CPU
 * nanoseconds, or assigns a field so a debugger has a line to stop on. Field order matters,
 * because the combined trace predicates read DBG_TYPE_ANY_PRED_OR_NULL, which must already be
 * initialized above them. The timing flag is per thread, but the timing maps and
 * s_protocolAndSymbolMatches are shared statics.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.solver.impl.InterproceduralSolver;
import io.mend.core.Language;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DebugHelper {

    /**
     * Not final, so it can be changed at runtime, but INTERPROCEDURAL_SOLVER_MAIN_LOOP copies its
     * value once at class initialization and does not follow later changes.
     */
    public static boolean DETERMINISM_CHECK = mkBooleanValueFromEnvVar("MEND_SAST_DEBUG_DET_CHECK", false);
    /**
     * When the variable is unset this is null, and logProtocolResult then writes nothing.
     */
    public static final Path PROTOCOL_RESULTS_FILE_OR_NULL = mkPathFromEnvVar("MEND_SAST_DEBUG_PROTOCOL_RESULTS", null);

    /**
     * Compared with node ids in mkStmtToBeLoggedInDetailInMatchTypes; a value that is not a number
     * logs a warning and leaves -1.
     */
    private static final int DBG_STMT_MATCH_TYPES_ID_OR_MINUS1 = mkNumberFromEnvVar("MEND_SAST_DEBUG_MATCH_TYPES_STMT_ID", -1);
    /**
     * Tested against the statement text in mkStmtToBeLoggedInDetailInMatchTypes; it stays null
     * when the variable is unset or is not a valid regex.
     */
    private static final Predicate<String> DBG_STMT_MATCH_TYPES_PRED_OR_NULL = mkPatternMatchPredicate("MEND_SAST_DEBUG_MATCH_TYPES_STMT_PATTERN", null);

    /**
     * Compared with arNode.getId() in callToMkMatches.
     */
    private static final int DBG_CALL_TO_MK_MATCHES_ID_OR_MINUS1 = mkNumberFromEnvVar("MEND_SAST_DEBUG_CALL_TO_MK_MATCHES_STMT_ID", -1);
    /**
     * Compared with the statement id in callToMatchTypes.
     */
    private static final int DBG_CALL_TO_MATCH_TYPES_ID_OR_MINUS1 = mkNumberFromEnvVar("MEND_SAST_DEBUG_CALL_TO_MATCH_TYPES_STMT_ID", -1);

    /**
     * Index of the batch whose call graph is to be dumped, or -1.
     */
    private static final int DBG_CALL_GRAPH_DUMP_BATCH_OR_MINUS1 =
        mkNumberFromEnvVar("MEND_SAST_DEBUG_CALL_GRAPH_DUMP_BATCH", -1);

    // -----------------------------------------------------------------------
    // Type-analysis targeted tracing.
    // Each trace site reads a pattern from an env var; when unset, the site
    // is a no-op. Patterns must match the whole input.
    // -----------------------------------------------------------------------

    /** Pattern applied at every type-analysis trace site. */
    private static final Predicate<String> DBG_TYPE_ANY_PRED_OR_NULL =
        mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_ANY_PATTERN", null);

    // Site-specific patterns, each OR-combined with DBG_TYPE_ANY_PRED_OR_NULL:
    //   - external type cache getOrCreate -> translated name
    //   - call target resolution -> invocation label (containing type + method)
    //   - call graph / call site registration -> invocation label or target type name
    //   - member resolution -> member or type name + "." + member
    //   - field declarations -> field or type name + "." + field
    private static final Predicate<String> DBG_TYPE_EXTERNAL_CACHE_FQN_PRED_OR_NULL =
        mkOrCombined(mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_EXTERNAL_CACHE_FQN_PATTERN", null),
            DBG_TYPE_ANY_PRED_OR_NULL);
    /**
     * Shared by traceCallTargetResolution and traceGetTargetsAfterCallbackExtension, which both
     * test it against the invocation label.
     */
    private static final Predicate<String> DBG_TYPE_CALL_TARGET_PRED_OR_NULL =
        mkOrCombined(mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_CALL_TARGET_PATTERN", null),
            DBG_TYPE_ANY_PRED_OR_NULL);
    /**
     * Shared by the registerCallSite, addTarget and getCallSite traces; some of them also test the
     * target type name.
     */
    private static final Predicate<String> DBG_TYPE_CALL_GRAPH_PRED_OR_NULL =
        mkOrCombined(mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_CALL_GRAPH_PATTERN", null),
            DBG_TYPE_ANY_PRED_OR_NULL);
    /**
     * Tested only through testMemberResolutionPredicate, against both the bare member and
     * "Type.member".
     */
    private static final Predicate<String> DBG_TYPE_MEMBER_RESOLUTION_PRED_OR_NULL =
        mkOrCombined(mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_MEMBER_RESOLUTION_PATTERN", null),
            DBG_TYPE_ANY_PRED_OR_NULL);
    /**
     * Tested only through testFieldDeclarationPredicate, in the same two forms as member
     * resolution.
     */
    private static final Predicate<String> DBG_TYPE_FIELD_DECLARATION_PRED_OR_NULL =
        mkOrCombined(mkPatternMatchPredicate("MEND_SAST_DEBUG_TYPE_FIELD_DECLARATION_PATTERN", null),
            DBG_TYPE_ANY_PRED_OR_NULL);

    /**
     * Null means "no pattern". If either side is null the other is returned as is, so when only
     * the ANY pattern is set the site gets that predicate itself, and when both are unset the site
     * stays null and its trace returns early.
     */
    private static Predicate<String> mkOrCombined(final Predicate<String> aOrNull, final Predicate<String> bOrNull) {
        if (aOrNull == null) return bOrNull;
        if (bOrNull == null) return aOrNull;
        return s -> aOrNull.test(s) || bOrNull.test(s);
    }

    /** True if any type-analysis trace pattern is configured. */
    public static final boolean TYPE_ANALYSIS_TRACE_ENABLED =
        (DBG_TYPE_EXTERNAL_CACHE_FQN_PRED_OR_NULL != null)
            || (DBG_TYPE_CALL_TARGET_PRED_OR_NULL != null)
            || (DBG_TYPE_CALL_GRAPH_PRED_OR_NULL != null)
            || (DBG_TYPE_MEMBER_RESOLUTION_PRED_OR_NULL != null)
            || (DBG_TYPE_FIELD_DECLARATION_PRED_OR_NULL != null);

    /**
     * Each hook assigns 0 here when its condition holds, which gives a debugger a line to stop on.
     */
    private static int landingSpotForBreakPoint;

    /**
     * Constant switches like this one are inlined by the compiler into code that reads them, so
     * changing one needs that code to be recompiled.
     */
    public static final boolean INTERPROCEDURAL_SOLVER_CALL_GRAPH_ON_TYPE_LEVEL = false;

    public static final boolean TYPE_TRANSFORMER_FOR_ASSIGNMENT = false;
    /**
     * Unlike its neighbours, this is not a compile-time constant, because it takes
     * DETERMINISM_CHECK's value when the class is initialized.
     */
    public static final boolean INTERPROCEDURAL_SOLVER_MAIN_LOOP = DETERMINISM_CHECK;
    public static final boolean SOLVER_POS_SEQ_CHECKER = false;

    private static final boolean INTERPROCEDURAL_SOLVER_MAIN_LOOP__GENERAL_OUTPUT = false;

    /**
     * Returns dflt only when the variable is unset; any set value is lowercased first, so "TRUE"
     * gives true while "1" or "yes" gives false.
     */
    private static boolean mkBooleanValueFromEnvVar(final String envVarName, final boolean dflt) {
        final var val = System.getenv(envVarName);
        if (null == val) return dflt;
        return val.toLowerCase().equals("true");
    }

    /**
     * Returns dflt only when the variable is unset; otherwise the text is turned into a Path
     * without checking that the file exists.
     */
    private static Path mkPathFromEnvVar(final String envVarName, final Path dflt) {
        final var val = System.getenv(envVarName);
        if (null == val) return dflt;
        return Path.of(val);
    }

    /**
     * Integer.parseInt does not trim, so "12" gives 12 while " 12" or "abc" logs a warning with
     * the exception and returns fallback.
     */
    private static int mkNumberFromEnvVar(final String envVarName, final int fallback) {
        var envVarValue = System.getenv(envVarName);
        if (null == envVarValue) {
            return fallback;
        }

        try {
            return Integer.parseInt(envVarValue);
        } catch (Exception ex) {
            log.warn("Unable to parse env var value '{}' of {} as number", envVarValue, envVarName, ex);
            return fallback;
        }
    }

    /**
     * asMatchPredicate requires the whole input to match: the pattern "foo" rejects "foobar",
     * while ".*foo.*" accepts it. An invalid regex logs a warning and returns fallback.
     */
    private static Predicate<String> mkPatternMatchPredicate(final String envVarName, final Predicate<String> fallback) {
        var envVarValue = System.getenv(envVarName);
        if (null == envVarValue) {
            return fallback;
        }

        try {
            return Pattern.compile(envVarValue).asMatchPredicate();
        } catch (Exception ex) {
            log.warn("Unable to parse env var value '{}' of {} as regex pattern", envVarValue, envVarName, ex);
            return fallback;
        }
    }

    /**
     * Normalizes each argument so that det-check lines from two runs can be diffed. Backslashes
     * become slashes, line breaks become spaces, and numbered temp directories become fixed
     * placeholders. For example, "C:\tmp\sast_temp_42\a.js" becomes "C:/tmp/<sast-temp-dir>/a.js",
     * and "jsp_3_17" becomes "jsp_3_". A null argument throws NullPointerException from toString.
     */
    public static void determinismCheck(String fmt, Object... args) {
        if (DETERMINISM_CHECK) {
            final var argsAsStrings = Stream.of(args)
                .map(arg -> arg.toString().replace('\\', '/').replace('\n', ' ').replace('\r', ' '))
                .map(arg -> arg.replaceAll("/sast_temp_[0-9]+/", "/<sast-temp-dir>/"))
                .map(arg -> arg.replaceAll("/javascript_core_lib[0-9]+/", "/<js-core-lib>/"))
                .map(arg -> arg.replaceAll("(jsp_\\d+_)[0-9]+", "$1"))
                .map(arg -> arg.replaceAll("/jsp_parsing_[0-9]+/", "/<jsp-parsing-temp-dir>/"))
                .toArray();
            // The normalized strings are passed as the varargs array, so the placeholders in fmt
            // are filled from them; the leading newline puts each check on its own line.
            log.info("\ndet-check: " + fmt, argsAsStrings);
        }
    }

    /**
     * Each call appends json plus a newline, and CREATE makes the file if it is absent. Any
     * failure is logged and swallowed, so the analysis goes on without the line.
     */
    public static void logProtocolResult(String json) {
        if (null != PROTOCOL_RESULTS_FILE_OR_NULL) {
            try {
                Files.writeString(PROTOCOL_RESULTS_FILE_OR_NULL, json + "\n",
                    StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ex) {
                log.error("Unable to append log protocol result to {}", PROTOCOL_RESULTS_FILE_OR_NULL, ex);
            }
        }
    }

    /**
     * For each call-graph entry type that has a file, finds its starting point through
     * InterproceduralSolver, collects the file-backed types reachable from it, and logs the edge
     * count followed by one line per edge. Each entry gets a fresh map, so edges are never merged
     * across entries.
     */
    public static void logCallGraphOnArTypeLevel(final ITypeAnalysisSolution typeAnalysisSolution, final int batchNumber, final int subBatchNumber) {
        final CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        for (var entry : cg.getEntryTypes()) {
            final var result = new LinkedHashMap<ArType, Set<ArType>>();

            if (null == entry.getArFileOrNull()) {
                continue;
            }

            final var startingPoint = InterproceduralSolver.getStartingPointForEntry(entry, cg);
            if (startingPoint.getArFileOrNull() == null) {
                continue;
            }

            DebugHelper.fillCallGraph(startingPoint, typeAnalysisSolution, result);
            // Counts edges as the sum of the target set sizes, e.g. {A:{B,C}, B:{}} gives 2.
            final var callGraphEdgeCount = result.values().stream().mapToInt(Collection::size).sum();
            log.info("Call graph for batch {}/{} for entry point {} with {} type-level edges", batchNumber, subBatchNumber, entry.getName(), callGraphEdgeCount);

            // fillCallGraph always creates a key for the starting point, so one key with an empty
            // set means it reaches no other type that has a file.
            if (result.size() == 1 && result.values().iterator().next().isEmpty()) {
                log.info("Call graph for batch {}/{} for entry point {}: no references to other types", batchNumber, subBatchNumber, entry.getName());
            } else {
                // Neither end can lack a file here: the starting point is checked above, and
                // fillCallGraph only follows targets that have one.
                result.forEach((src, tgts) -> tgts.forEach(tgt -> {
                    log.info("Call graph type level edge for batch {}/{} for entry point {}: \"{}::{}::{}\" -> \"{}::{}::{}\"",
                        batchNumber, subBatchNumber, entry.getName(),
                        src.getArFileOrNull().getFilepath().replace('\\', '/'), src.getClass(), src.getName(),
                        tgt.getArFileOrNull().getFilepath().replace('\\', '/'), tgt.getClass(), tgt.getName());
                }));
            }
        }
    }

    /**
     * Depth-first walk over typeAnalysisSolution.getTargets using an explicit stack. The seen set
     * stops a type from being pushed twice, but the starting point is not pre-seeded, so a cycle
     * back to it pushes it once more. That repeat visit only re-adds edges, which the
     * LinkedHashSet ignores. Trace with A→B, B→A: popping A records A:{B}; popping B records
     * B:{A}; A is popped again and nothing changes.
     */
    private static void fillCallGraph(final ArType startingPoint, final ITypeAnalysisSolution typeAnalysisSolution, final Map<ArType, Set<ArType>> result) {
        final var workList = new Stack<ArType>();
        final var seen = new HashSet<ArType>();

        workList.push(startingPoint);

        while (!workList.isEmpty()) {
            final var currentType = workList.pop();
            // computeIfAbsent gives every visited type a key even when it has no edges, which the
            // caller relies on for its "no references" check.
            final var targetTypes = result.computeIfAbsent(currentType, k -> new LinkedHashSet<ArType>());

            for (var target : typeAnalysisSolution.getTargets(currentType)) {
                // Targets without a file, such as external types, are skipped, since each edge is
                // logged with the files of both ends.
                if (null == target.getArFileOrNull()) {
                    continue;
                }
                // Self-calls are left out of the edges, but the type is still marked seen below.
                if (!currentType.equals(target)) {
                    targetTypes.add(target);
                }
                if (seen.add(target)) {
                    workList.push(target);
                }
            }
        }
    }

    /**
     * Stops only on an assignment whose text contains a fixed fragment; Objects.toString turns a
     * null assignment into "null" rather than throwing.
     */
    public static void typeTransformerForAssignment(final ArAssignment assignment) {
        if (Objects.toString(assignment).contains("_ws_tmp_var_5485(_ws_tmp_var_5487)")) {
            landingSpotForBreakPoint = 0;
        }
    }

    /**
     * Constant switches matching the breakpoint hooks below.
     */
    public static final boolean WORK_ON_TARGET_WITHOUT_SUMMARY = false;
    public static final boolean UPDATE_STATE_TO_PARTIAL_SUMMARY = false;
    public static final boolean UPDATE_SUMMARY_OF_CURRENT_TYPE = false;
    public static final boolean TRY_PUSH_WORK_ITEM = false;
    public static final boolean WORK_LIST_PUSH_NEW_LEVEL = false;
    public static final boolean LAZY_HANDLING = false;

    /**
     * Emits one det-check line per solver step: the step count, P for protocol analysis or T
     * otherwise, the node, and the counts of mapping types, variables and values. These counts are
     * computed before the call, even when DETERMINISM_CHECK is off.
     */
    public static <V extends Serializable> void interproceduralSolverMainLoop(
        ArNode node,
        AnalysisState<V> stateAtEntry, AnalysisState<V> nodeState,
        AnalysisCompiler<V> analysisCompiler,
        long stepCount
    ) {
        determinismCheck(
            "main loop: {} {}: node:{} #key1:{} #key2:{} #val:{}",
            stepCount, (AnalysisKind.PROTOCOL == analysisCompiler.getAnalysisKind()) ? "P" : "T", node,
            nodeState.getMappingTypes().size(),
            nodeState.mkVariableCount(),
            nodeState.mkValueCount()
        );
    }

    /**
     * Returns "-" when the node has no start position, otherwise the line number as text.
     */
    private static String mkLineNo(ArNode arNode) {
        final var pos = arNode.getStartPosition();
        if (null == pos) {
            return "-";
        } else {
            return Integer.toString(pos.getLine());
        }
    }

    /**
     * Prefixes the file name so it stands out. "C:\src\A.java" gives "A.java - C:\src\A.java",
     * because the separator is searched in a slash-normalized copy while the original text is
     * kept. Input without a separator comes back unchanged, and null gives "-".
     */
    private static String mkFileDescr(final String fileFqnOrNull) {
        if (null == fileFqnOrNull) {
            return "-";
        }

        final int pos = fileFqnOrNull.replace('\\', '/').lastIndexOf('/');
        if (-1 == pos) {
            return fileFqnOrNull;
        }

        return fileFqnOrNull.substring(pos + 1) + " - " + fileFqnOrNull;
    }

    /**
     * Stops only when all three hold: the compiler's class name contains "Protocol", the
     * invocation text contains a fixed fragment, and the target's toString equals a fixed string.
     * A change to those toString formats silently disables it.
     */
    public static <V extends Serializable> void workOnTargetWithoutSummary(
        ArInvocation invocation,
        ArType target, AnalysisState<V> stateAtEntryInTarget,
        AnalysisCompiler<V> analysisCompiler
    ) {
        if (analysisCompiler.getClass().getName().contains("Protocol")) {
            if (invocation.toString().contains("privateKey <- _ws_tmp_var_1070(privateKeyVal")) {
                if ("ArMethodImpl{name='cloneArray', parent=XMSSUtil}".equals(target.toString())) {
                    landingSpotForBreakPoint = 0;
                }
            }
        }
    }

    public static <V extends Serializable> void updateStateToPartialSummary(
        Pair<ArNode, AnalysisState<V>> key, boolean isSummary,
        AnalysisState<V> newPartialSummaryJoinedWithPartialSummary,
        AnalysisCompiler<V> analysisCompiler
    )
    {
        final var arNodeOfKey = key.first;

        // Unconditional, so a breakpoint here stops on every call; the check below narrows it to
        // one type.
        landingSpotForBreakPoint = 0;

        if (analysisCompiler.getClass().getName().contains("Protocol")) {
            if (arNodeOfKey.getContainingType().getName().equals("withPrivateKey")) {
                landingSpotForBreakPoint = 0;
            }
        }
    }

    /**
     * Stops for protocol compilers when the summarized type has the given name.
     */
    public static <V extends Serializable> void updateSummaryOfCurrentType(
        ArType arType,
        AnalysisCompiler<V> analysisCompiler
    )
    {
        if (analysisCompiler.getClass().getName().contains("Protocol")) {
            if (arType.getName().equals("withPrivateKey")) {
                landingSpotForBreakPoint = 0;
            }
        }
    }

    /**
     * Two independent checks on the same entry-node case, each giving its own line to stop on for
     * a different containing type.
     */
    public static <V extends Serializable> void tryPushWorkItem(
        final Pair<ArNode, AnalysisState<V>> key,
        AnalysisCompiler<V> analysisCompiler
    ) {
        ArNode arNode = key.first;

        if (analysisCompiler.getClass().getName().contains("Protocol")) {
            if (arNode instanceof ArEntryNode) {
                if (arNode.getContainingType().getName().equals("withPrivateKey")) {
                    landingSpotForBreakPoint = 0;
                }
            }
        }

        if (analysisCompiler.getClass().getName().contains("Protocol")) {
            if (arNode instanceof ArEntryNode) {
                if (arNode.getContainingType().getName().equals("cloneArray")) {
                    landingSpotForBreakPoint = 0;
                }
            }
        }
    }

    /**
     * Returns true when the id equals the configured id, or when the pattern is set and matches
     * the statement text. The supplier runs only if the id did not match and a pattern exists, so
     * the text is built only when needed.
     */
    public static boolean mkStmtToBeLoggedInDetailInMatchTypes(int arNodeId, Supplier<String> toStringSupplier) {
        if (DBG_STMT_MATCH_TYPES_ID_OR_MINUS1 == arNodeId) {
            return true;
        } else if ((null != DBG_STMT_MATCH_TYPES_PRED_OR_NULL) && DBG_STMT_MATCH_TYPES_PRED_OR_NULL.test(toStringSupplier.get())) {
            return true;
        }
        return false;
    }

    /**
     * Supplies per-thread CPU time in nanoseconds for startPhase and endPhase.
     */
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    /**
     * Starts false on every thread, so the phase hooks do nothing until startStep marks a step as
     * relevant.
     */
    private static final ThreadLocal<Boolean> s_relevantStep = ThreadLocal.withInitial(() -> false);
    /**
     * Overwritten on every startProtocolAndSymbol call from any thread, unlike the per-thread step
     * flag.
     */
    private static boolean s_protocolAndSymbolMatches;

    /**
     * Keyed by phase name; TreeMap makes the final printout sorted by name.
     */
    private static final Map<String,Long> s_startNanos = new TreeMap<>();
    private static final Map<String,Long> s_sumNanos = new TreeMap<>();

    private static boolean skipPhase() {
        return !s_relevantStep.get();
    }

    /**
     * Only one fixed combination of protocol analysis, batch and step counts as relevant. The flag
     * changes only on a transition, and the initial value is false, so the first relevant step
     * turns timing on. The next irrelevant step on that thread then prints the sums and ends the
     * whole JVM with status 0.
     */
    public static void startStep(AnalysisKind analysisKind, int batchId, int stepCount, ArNode stmt) {
        boolean relevantStep = (analysisKind == AnalysisKind.PROTOCOL)
            && (batchId == 67)
            && (stepCount == 3002);

        if (s_relevantStep.get() != relevantStep) {
            s_relevantStep.set(relevantStep);
            if (!relevantStep) {
                System.out.println("Collected nanos: BEGIN");
                for (final var e : s_sumNanos.entrySet()) {
                    System.out.println(String.format("XXX: %s: %s", e.getKey(), e.getValue()));
                }
                System.out.println("Collected nanos: END");
                s_startNanos.clear();
                s_sumNanos.clear();
                System.exit(0);
            }
        }
    }

    /**
     * The flag follows each call, but the breakpoint line is reached only while the current thread
     * is in the relevant step.
     */
    public static void startProtocolAndSymbol(final String protocolAndSymbol) {
        s_protocolAndSymbolMatches = protocolAndSymbol.equals("Protocol:BouncyCastle_ECPublicKeyParameters.Cons");
        if (s_relevantStep.get()) {
            if (s_protocolAndSymbolMatches) {
                landingSpotForBreakPoint = 0;
            }
        }
    }

    /**
     * Starting the same phase name again before endPhase overwrites the earlier start time.
     */
    public static void startPhase(Supplier<String> phaseSupplier) {
        if (skipPhase()) return;
        s_startNanos.put(phaseSupplier.get(), threadMXBean.getCurrentThreadCpuTime());
    }

    /**
     * Adds the CPU time since the matching startPhase, e.g. start 1000 and end 1500 adds 500 to
     * the phase's sum. A phase ended without a start finds null, and unboxing it throws
     * NullPointerException.
     */
    public static void endPhase(Supplier<String> phaseSupplier) {
        if (skipPhase()) return;
        final String phase = phaseSupplier.get();
        final Long sumBefore = s_sumNanos.getOrDefault(phase, 0L);
        final long diff = threadMXBean.getCurrentThreadCpuTime() - s_startNanos.get(phase);
        s_sumNanos.put(phase, sumBefore + diff);
    }

    /**
     * Constant false switches for trace-finder and SARIF logging.
     */
    public static boolean logTraceFinderSteps() {
        return false;
    }

    public static boolean logTraceFinderResult() {
        return false;
    }

    public static boolean logSarifTrace() {
        return false;
    }


    /**
     * Returns true for the configured node id whatever the protocol; the breakpoint line is
     * reached only when protocolAndSymbol contains a fixed text as well.
     */
    public static boolean callToMkMatches(final ArNode arNode, final String protocolAndSymbol) {
        if (DBG_CALL_TO_MK_MATCHES_ID_OR_MINUS1 == arNode.getId()) {
            if (protocolAndSymbol.contains("Protocol:SqlInjection.TAINT_SOURCE")) {
                landingSpotForBreakPoint = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Only the id is compared; neither supplier is invoked.
     */
    public static boolean callToMatchTypes(final int stmtId, final Supplier<String> stmt, final Supplier<String> methodPattern) {
        if (DBG_CALL_TO_MATCH_TYPES_ID_OR_MINUS1 == stmtId) {
            landingSpotForBreakPoint = 0;
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Type-analysis targeted tracing.
    // -----------------------------------------------------------------------

    public static void traceExternalTypeCacheGetOrCreate(
        final String requestedName,
        final String translatedName,
        final boolean existed,
        final Language language
    ) {
        // Tests the translated name, not the requested one. HIT means the cache already held the
        // type, and CREATED means it was made now.
        if (null == DBG_TYPE_EXTERNAL_CACHE_FQN_PRED_OR_NULL) return;
        if (!DBG_TYPE_EXTERNAL_CACHE_FQN_PRED_OR_NULL.test(translatedName)) return;
        log.info("[type-trace] ExternalTypeCache.getOrCreate: requested='{}' translated='{}' {} language={}",
            requestedName, translatedName, existed ? "HIT" : "CREATED", language);
    }

    /**
     * The predicate is tested against the "Type.method" label from mkInvocationLabel; phase is
     * only included in the message.
     */
    public static void traceCallTargetResolution(
        final ArMethodInvocation invocation,
        final Set<ArType> result,
        final String phase
    ) {
        if (null == DBG_TYPE_CALL_TARGET_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        if (!DBG_TYPE_CALL_TARGET_PRED_OR_NULL.test(label)) return;
        log.info("[type-trace] resolveInvocationTarget {}: invocation={} result={}",
            phase, label, mkArTypeNames(result));
    }

    /**
     * Logs only the type name of each call target, in list order.
     */
    public static void traceGetTargetsAfterCallbackExtension(
        final ArMethodInvocation invocation,
        final List<ICallTarget> callTargets
    ) {
        if (null == DBG_TYPE_CALL_TARGET_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        if (!DBG_TYPE_CALL_TARGET_PRED_OR_NULL.test(label)) return;
        log.info("[type-trace] getTargets after extendResolvedWithMethodArgumentsIfNeeded: invocation={} targets={}",
            label, callTargets.stream().map(t -> t.getArType().getName()).toList());
    }

    /**
     * Logs when either the invocation label or the target type name matches. The identity hash
     * code separates invocation objects that print the same.
     */
    public static void traceRegisterCallSite(
        final ArInvocation invocation,
        final ICallTarget target
    ) {
        if (null == DBG_TYPE_CALL_GRAPH_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        final String targetTypeName = target.getArType().getName();
        if (!DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(label)
            && !DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(targetTypeName)) return;
        log.info("[type-trace] TypeAnalysisSolution.registerCallSite: invocation={} (identity={}) target={}",
            label, System.identityHashCode(invocation), targetTypeName);
    }

    /**
     * With the variable unset, only batch number -1 returns true.
     */
    public static boolean shouldDumpCallGraphForBatch(final int batchNumber) {
        return batchNumber == DBG_CALL_GRAPH_DUMP_BATCH_OR_MINUS1;
    }

    /**
     * Differing map sizes show that this addTarget added a new invocation key.
     */
    public static void traceCallGraphAddTarget(
        final ArInvocation invocation,
        final ArType targetType,
        final int mapSizeBefore,
        final int mapSizeAfter
    ) {
        if (null == DBG_TYPE_CALL_GRAPH_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        final String targetTypeName = targetType.getName();
        if (!DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(label)
            && !DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(targetTypeName)) return;
        log.info("[type-trace] CallGraph.addTarget: invocation={} (identity={}) target={} invocationToCallSites.size {}->{}",
            label, System.identityHashCode(invocation), targetTypeName, mapSizeBefore, mapSizeAfter);
    }

    /**
     * Logs a lookup that found its call site, again with the identity hash code for comparison
     * with MISS lines.
     */
    public static void traceCallGraphGetCallSiteHit(final ArInvocation invocation) {
        if (null == DBG_TYPE_CALL_GRAPH_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        if (!DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(label)) return;
        log.info("[type-trace] CallGraph.getCallSite HIT: invocation={} (identity={})",
            label, System.identityHashCode(invocation));
    }

    /**
     * After logging the miss, scans every key and reports those that equals() accepts but that are
     * different objects. The scan is linear in the number of keys and runs only when the label
     * matches.
     */
    public static void traceCallGraphGetCallSiteMiss(
        final ArInvocation invocation,
        final Set<ArInvocation> keys
    ) {
        if (null == DBG_TYPE_CALL_GRAPH_PRED_OR_NULL) return;
        final String label = mkInvocationLabel(invocation);
        if (!DBG_TYPE_CALL_GRAPH_PRED_OR_NULL.test(label)) return;
        log.info("[type-trace] CallGraph.getCallSite MISS: invocation={} (identity={})",
            label, System.identityHashCode(invocation));

        // Report keys that are equals()-equal to the queried invocation but a different object.
        for (final var key : keys) {
            if (key == invocation) continue;
            if (key.equals(invocation)) {
                log.info("[type-trace] CallGraph.getCallSite MISS but an equals()-equal key exists under a DIFFERENT identity: queried={} (identity={}) foundKey={} (identity={})",
                    label, System.identityHashCode(invocation),
                    mkInvocationLabel(key), System.identityHashCode(key));
            }
        }
    }

    public static void traceMemberResolutionEntry(
        final ArType type,
        final String member,
        final SymtabKind symtabKindOrNull
    ) {
        // Logs the start of member resolution with the optional symbol-table kind, which may be
        // null.
        if (!testMemberResolutionPredicate(type, member)) return;
        log.info("[type-trace] fillInMemberArTypes ENTRY: type={} member={} symtabKind={}",
            type.getName(), member, symtabKindOrNull);
    }

    public static void traceMemberResolutionIteration(
        final ArType rootType,
        final String member,
        final ArType cur,
        final boolean localAccuFoundSomething
    ) {
        // Filtered by the root type, not cur, so every step of one lookup is logged or skipped
        // together.
        if (!testMemberResolutionPredicate(rootType, member)) return;
        log.info("[type-trace] fillInMemberArTypes ITERATION: rootType={} member={} current={} found={}",
            rootType.getName(), member, cur.getName(), localAccuFoundSomething);
    }

    public static void traceMemberResolutionExit(
        final ArType type,
        final String member,
        final Set<ArType> finalAccu
    ) {
        // Logs the accumulated member types at exit as a list of names.
        if (!testMemberResolutionPredicate(type, member)) return;
        log.info("[type-trace] fillInMemberArTypes EXIT: type={} member={} accu={}",
            type.getName(), member, mkArTypeNames(finalAccu));
    }

    /**
     * Accepts a match on the bare member or on "Type.member": the pattern "bar" matches member bar
     * in any type, while "Foo\.bar" matches it only in type Foo.
     */
    private static boolean testMemberResolutionPredicate(final ArType type, final String member) {
        if (null == DBG_TYPE_MEMBER_RESOLUTION_PRED_OR_NULL) return false;
        return DBG_TYPE_MEMBER_RESOLUTION_PRED_OR_NULL.test(member)
            || DBG_TYPE_MEMBER_RESOLUTION_PRED_OR_NULL.test(type.getName() + "." + member);
    }

    public static void traceFieldDeclarationResolution(
        final ArType objectType,
        final String field,
        final String stageLabel,
        final Set<ArType> resultSoFar
    ) {
        // stageLabel names the resolution stage; resultSoFar is logged as type names.
        if (!testFieldDeclarationPredicate(objectType, field)) return;
        log.info("[type-trace] fillInMemberTypesFromFieldDeclarations {}: type={} field={} result={}",
            stageLabel, objectType.getName(), field, mkArTypeNames(resultSoFar));
    }

    /**
     * Same two-form test as testMemberResolutionPredicate, applied to field names.
     */
    private static boolean testFieldDeclarationPredicate(final ArType type, final String field) {
        if (null == DBG_TYPE_FIELD_DECLARATION_PRED_OR_NULL) return false;
        return DBG_TYPE_FIELD_DECLARATION_PRED_OR_NULL.test(field)
            || DBG_TYPE_FIELD_DECLARATION_PRED_OR_NULL.test(type.getName() + "." + field);
    }

    /**
     * A method invocation with a name yields "Type.method", e.g. "Worker.run". Any other
     * invocation uses its class's simple name instead, and a missing containing type becomes "?".
     */
    private static String mkInvocationLabel(final ArInvocation invocation) {
        final String methodPart;
        if (invocation instanceof ArMethodInvocation mi && null != mi.getMethodNameOrNull()) {
            methodPart = mi.getMethodNameOrNull();
        } else {
            methodPart = invocation.getClass().getSimpleName();
        }
        final var containingType = invocation.getContainingType();
        return (null != containingType ? containingType.getName() : "?") + "." + methodPart;
    }

    /**
     * Names keep the collection's iteration order.
     */
    private static List<String> mkArTypeNames(final Collection<ArType> types) {
        return types.stream().map(ArType::getName).toList();
    }
}
