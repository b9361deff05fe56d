/*
 * Runs a worklist fixpoint over the control-flow nodes of analyzed types. Each work item is keyed
 * by a node paired with the state at entry of its containing type, so every calling context is
 * analyzed separately. The solve overloads turn entry points into sorted start types with initial
 * states. mainLoop seeds the entry nodes of startup helper methods, then repeatedly polls an item,
 * applies the compiler's transformer to its stored partial summary, resolves call targets at
 * invocations, and joins the result into the partial summaries of successors, pushing those that
 * changed. At an exit node the end state becomes a summary that is joined back into the successors
 * of the invocations that entered that context, and an optional per-kind minimum-path-length bound
 * drops positions reached only by long paths. All partial summaries, summaries and the work list
 * live in the compiler's solver state, which mainLoop copies into the returned solution and then
 * clears.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisLimitsFlags;
import io.mend.analysis.AnalysisSolution;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.CallGraph;
import io.mend.analysis.CopyOnWriteAnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.MethodCallTargetIsolatingParametersFromArguments;
import io.mend.analysis.Solver;
import io.mend.analysis.StartStateWithLimits;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.DeadTmpVariableDetermination;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLazyImport;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ISuppressibleException;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.ScopeAndName;
import io.mend.analysis.utils.SharedScopeWritebackUtil;
import io.mend.analysis.utils.logger.ISolverDebugLogger;
import io.mend.core.dto.BatchEntryStats;
import io.mend.core.dto.BatchEntryStatsForOneAnalysisKind;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Generic over the value type V held in analysis states. Everything kind-specific, such as
 * transformers, normalization, parameter binding and the work list, is delegated to the injected
 * compiler, while this class fixes the order of steps, the context keys, the limits and the
 * statistics. Fields such as stepCount, calledTargets and startTypeIds are instance state written
 * by each solve call.
 */
@Slf4j
public class InterproceduralSolver<V extends Serializable> implements Solver<V> {
    /**
     * Supplies the batch and sub-batch numbers used in the log messages and receives the per-kind
     * statistics registered at the end of mainLoop.
     */
    private final BatchEntryStats batchStats;

    private final AnalysisCompiler<V> compiler;
    /**
     * Tested with the current step count before each step. Once it returns true the loop stops and
     * the run is logged as terminated prematurely; thread interruption is only checked while it
     * returns false.
     */
    private final Predicate<Integer> terminationPredicate;

    /**
     * Notified for every resolved call target that survives limit-flag pruning, filtering and the
     * maxTargetsForCall check. It runs after the compiler's own edge hook and before the target is
     * checked for callability, so it also sees targets that are never worked on.
     */
    public interface OnInterproceduralEdgeListener {
        void onInterproceduralEdge(ArInvocation callSite, ICallTarget target);
    }

    private final OnInterproceduralEdgeListener onInterproceduralEdgeListener;
    /**
     * Created by compiler.mkNewSolution at the start of each mainLoop. Identifier values and entry
     * parameter values are added after every non-bottom transformation, and fillFrom and
     * consolidate run on it before it is returned. getLiveAnalysisSolution hands out this same
     * object while the loop is still running, and null before the first run.
     */
    private AnalysisSolution<V> analysisSolutionUnderConstruction;
    /**
     * Created per mainLoop for the current analysis kind. It receives every step, work list push
     * and scheduled callee entry, and logSolverEnd is called both on normal exit and before the
     * interruption exception is thrown.
     */
    ISolverDebugLogger<V> solverDebugLogger;
    /**
     * Taken from the compiler at construction. Listeners hear about intraprocedural propagation
     * after every non-bottom step, about invocation edges into methods or shared-write-back files,
     * and about every return into an invocation successor.
     */
    private final List<StatePropagationListener<V>> statePropagationListeners;

    /**
     * Reset at the start of mainLoop and incremented once per polled item, including items later
     * skipped by widening, state limits or the path-length bound. It is the value given to the
     * termination predicate and the max-step check, and the divisor of all averages in the final
     * logs.
     */
    private int stepCount;
    /**
     * Running sums of variable and value counts over every step that reaches the state-size
     * measurement; the final log divides them by stepCount. maxStateSizeValues keeps the largest
     * value count seen.
     */
    private long stateSizesKeys;
    private long stateSizesValues;
    private long maxStateSizeValues;
    /**
     * Non-null only when solver state size profiling is enabled in the configuration; it then
     * records sizes per containing type and logs the ranking after the loop.
     */
    private SolverStateSizeProfiler stateSizeProfilerOrNull;

    /**
     * Invocation ids for which the maxTargetsForCall skip was already logged; add returning false
     * suppresses repeated debug lines for the same invocation. The set is only filled while debug
     * logging is on, because the add sits behind the isDebugEnabled check.
     */
    private final Set<Integer> alreadySignalledSkipsBecauseOfMaxTargetsForCall = new HashSet<>();

    /**
     * Ids of the start types of the current run, refilled at the start of mainLoop. Invocations
     * inside a start type are exempt from maxTargetsForCall, and targets that are start types are
     * kept even when their CFG is trivial or they resemble an external type.
     */
    private final Set<Integer> startTypeIds = new HashSet<>();

    /**
     * Distinct target types that were actually worked on; only its size is used, in the final log
     * and in the registered statistics.
     */
    private final Set<ArType> calledTargets = new HashSet<>();

    /**
     * When true, getUnSortedTargets also keeps external targets and targets similar to external
     * types, which are otherwise dropped unless they are start types or some target of the call
     * isolates parameters.
     */
    private boolean addExternalTargetsToCallGraph = false;
    /**
     * Set by setLocalAnalysisOnlyFromEntryPoints. It restricts resolved targets to the
     * invocation's own file and is passed along with every summary read, write and path-length
     * lookup in the solver state. The solve overload that takes only a state map leaves it as it
     * was.
     */
    private boolean localAnalysisOnly = false;
    /**
     * Per-kind bound from the heuristic limits; Integer.MAX_VALUE means no bound and turns off all
     * min-path-length bookkeeping.
     */
    private final int maxPathLengthForThisAnalysisKind;
    final boolean minPathLengthLimitEnabled;
    /**
     * Set once any position is dropped because its minimum path length reached the bound; reported
     * in the batch statistics.
     */
    private boolean maxPathLengthLimitWasHit = false;

    /**
     * Same as the four-argument constructor, but sets addExternalTargetsToCallGraph afterwards,
     * replacing its default of false.
     */
    public InterproceduralSolver(BatchEntryStats batchStats,
                                 AnalysisCompiler<V> compiler,
                                 Predicate<Integer> terminationPredicate,
                                 OnInterproceduralEdgeListener onInterproceduralEdgeListener,
                                 boolean addExternalTargetsToCallGraph) {
        this(batchStats, compiler, terminationPredicate, onInterproceduralEdgeListener);
        this.addExternalTargetsToCallGraph = addExternalTargetsToCallGraph;
    }

    /**
     * The listeners and the path-length bound are read from the compiler once here, so the bound
     * stays fixed for every later solve call on this instance.
     */
    public InterproceduralSolver(BatchEntryStats batchStats,
                                 AnalysisCompiler<V> compiler,
                                 Predicate<Integer> terminationPredicate,
                                 OnInterproceduralEdgeListener onInterproceduralEdgeListener) {
        this.batchStats = batchStats;
        this.compiler = compiler;
        this.terminationPredicate = terminationPredicate;
        this.onInterproceduralEdgeListener = onInterproceduralEdgeListener;
        statePropagationListeners = compiler.getStatePropagationListeners();
        maxPathLengthForThisAnalysisKind =
                selectMaxPathLengthForAnalysisKind(compiler.getProjectContext().getHeuristicLimits(),
                        compiler.getAnalysisKind());
        minPathLengthLimitEnabled = (maxPathLengthForThisAnalysisKind != Integer.MAX_VALUE);
    }

    /**
     * Maps the analysis kind to its configured path-length bound. The switch expression has no
     * default branch, so every AnalysisKind constant needs a case here for the class to compile.
     */
    private static int selectMaxPathLengthForAnalysisKind(HeuristicLimits heuristicLimits,
                                                          AnalysisKind analysisKind) {
        return switch (analysisKind) {
            case TYPE -> heuristicLimits.getMaxTypeAnalysisPathLength();
            case MEMORY -> heuristicLimits.getMaxMemoryAnalysisPathLength();
            case PROTOCOL -> heuristicLimits.getMaxProtocolPathLength();
        };
    }

    /**
     * Read on every call to getUnSortedTargets, so it applies from the next target resolution on.
     */
    public void setAddExternalTargetsToCallGraph(boolean addExternalTargetsToCallGraph) {
        this.addExternalTargetsToCallGraph = addExternalTargetsToCallGraph;
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }

    /**
     * Returns the solution object of the current or last run, the same object solve returns, or
     * null before the first run.
     */
    @Override
    public AnalysisSolution<V> getLiveAnalysisSolution() {
        return analysisSolutionUnderConstruction;
    }

    /**
     * Start types are deduplicated through a HashSet and then sorted, so their order does not
     * depend on the order of the entry points. Entry points are grouped by type, and each type
     * gets one initial state built from all of them: entry points e1 and e2 on type A and e3 on
     * type B give start types [A, B], with A's state built from {e1, e2}.
     */
    @Override
    public AnalysisSolution<V> solve(List<EntryPointInfo> entryPointInfos) {
        List<ArType> startTypes = new ArrayList<>(
                entryPointInfos.stream()
                        .map(EntryPointInfo::arType)
                        .collect(Collectors.toCollection(HashSet::new)));
        Collections.sort(startTypes);
        Map<ArType, Set<EntryPointInfo>> entryPointsByStartType = new HashMap<>();
        entryPointInfos.forEach(ep -> entryPointsByStartType.computeIfAbsent(ep.arType(), x -> new HashSet<>())
                .add(ep));

        // Runs before the initial states are built, so the call-site resolver already knows
        // whether the run is local.
        setLocalAnalysisOnlyFromEntryPoints(entryPointInfos);

        // Keys are unique because startTypes was deduplicated, so toMap cannot fail on a duplicate
        // key.
        Map<ArType, AnalysisState<V>> startStates = startTypes.stream()
                .collect(Collectors.toMap(x -> x, x -> compiler.newInitState(entryPointsByStartType.get(x))));
        return solve(startStates);
    }

    /**
     * Uses the given initial states as they are; the entry points only decide whether the run is
     * local.
     */
    @Override
    public AnalysisSolution<V> solve(List<EntryPointInfo> entryPointInfos, Map<ArType, AnalysisState<V>> initStates) {
        setLocalAnalysisOnlyFromEntryPoints(entryPointInfos);
        return solve(initStates);
    }

    /**
     * Sorts the start types into their natural order and runs the main loop; localAnalysisOnly is
     * not touched here and keeps its previous value.
     */
    @Override
    public AnalysisSolution<V> solve(Map<ArType, AnalysisState<V>> startStates) {
        ArrayList<ArType> startTypes = new ArrayList<>(startStates.keySet());
        Collections.sort(startTypes);
        return mainLoop(startTypes, startStates);
    }

    /**
     * Local mode is on when all entry points are to be analyzed locally, or when backup entry
     * points are to be analyzed locally and every entry point is a backup. With the second
     * setting, backups e1 and e2 give local mode, while adding a non-backup e3 turns it off. An
     * empty list makes allMatch true, so it counts as all backups. The result is given both to
     * this solver and to the compiler's call-site resolver.
     */
    private void setLocalAnalysisOnlyFromEntryPoints(List<EntryPointInfo> entryPointInfos) {
        boolean localAnalysisOnly = false;

        if (Configuration.getInstance().isAnalyzeAllEntryPointsLocally()) {
            localAnalysisOnly = true;
        } else if (Configuration.getInstance().isAnalyzeBackupEntryPointsLocally()) {
            boolean entryPointsAreBackup = entryPointInfos.stream().allMatch(ep -> ep.isBackup());
            if (entryPointsAreBackup) {
                localAnalysisOnly = true;
            }
        }

        if (localAnalysisOnly) {
            log.info("{} Performing a local analysis only ", compiler.getAnalysisKind());
        }

        this.localAnalysisOnly = localAnalysisOnly;
        compiler.getCallSiteResolver().setLocalAnalysisOnly(localAnalysisOnly);
    }

    /**
     * The compiler's initial state is set before the solution is created and before the work list
     * is seeded, and solver state is copied into the solution only after the loop ends. The loop
     * exits when the work list is empty, when the termination predicate holds or when the
     * compiler's maximum step count is reached; interruption throws instead of returning.
     */
    AnalysisSolution<V> mainLoop(List<ArType> startTypes, Map<ArType, AnalysisState<V>> initStatesByType) {
        long wallClockTimeBeforePreparationMs = System.currentTimeMillis();
        // Thread CPU time in nanoseconds from the JVM thread management bean; the preparation and
        // loop logs divide differences of it by 1_000_000 to get milliseconds.
        long cpuTimeBeforePreparationNs = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        startTypeIds.clear();
        startTypes.forEach(x -> startTypeIds.add(x.getId()));

        // The TreeMap orders start types by the compiler's comparator, which fixes the order in
        // which startup helpers are seeded whatever map was passed in.
        TreeMap<ArType, AnalysisState<V>> initStates = new TreeMap<>(compiler.getArTypeComparator());
        initStates.putAll(initStatesByType);
        compiler.setInitialState(initStates);
        analysisSolutionUnderConstruction = compiler.mkNewSolution(startTypes);

        solverDebugLogger = ISolverDebugLogger.createSolverDebugMendLogger(compiler.getAnalysisKind());
        String solverDebugDirOrNull = solverDebugLogger.getLogDirectoryOrNull();
        if (null != solverDebugDirOrNull) {
            log.info("Solver debug output for {} batch #{}.{} -> {}",
                    compiler.getAnalysisKind(),
                    batchStats.getBatchNumber(),
                    batchStats.getSubBatchNumber(),
                    solverDebugDirOrNull);
        }

        // Seeds one work item per start type that has a startup helper method; types without one
        // are logged and never analyzed.
        initEntryPartialSummaryAndPushToWorklist(initStates);

        // Read heuristic limits from ProjectContext instance
        HeuristicLimits heuristicLimits = compiler.getProjectContext().getHeuristicLimits();

        // A limit of zero or less disables the matching state-size check, because
        // shouldSkipDueToStateLimits only applies a limit that is greater than zero.
        int maxVariableCountInState = heuristicLimits.getMaxVariableCountInState();
        int maxValueCountInState = heuristicLimits.getMaxValueCountInState();
        // maxTargetsForCall applies only to invocations outside start types;
        // constantEvaluationStepMultiplier is handed to constant evaluation whenever an entry node
        // is processed.
        int maxTargetsForCall = heuristicLimits.getMaxTargetsForCall();
        int constantEvaluationStepMultiplier = heuristicLimits.getConstantEvaluationStepMultiplier();
        int maxFileDepthForLargeState = heuristicLimits.getMaxFileDepthForLargeState();
        long wallClockTimeBeforeSolverLoopMs = System.currentTimeMillis();
        long cpuTimeBeforeSolverLoopNs = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();

        log.info("{} preparation for batch #{}.{}, for {} entry points, took {}ms ({}ms CPU time)",
                compiler.getAnalysisKind(),
                batchStats.getBatchNumber(),
                batchStats.getSubBatchNumber(),
                initStates.size(),
                (wallClockTimeBeforeSolverLoopMs - wallClockTimeBeforePreparationMs),
                (cpuTimeBeforeSolverLoopNs - cpuTimeBeforePreparationNs) / 1_000_000);

        stepCount = 0;
        stateSizeProfilerOrNull = Configuration.getInstance().isEnableSolverStateSizeProfiling()
                                  ? new SolverStateSizeProfiler() : null;

        // Progress is logged at most once per 60000 ms of wall-clock time, with elapsed time
        // measured from here.
        long firstStepCountTimestamp = System.currentTimeMillis();
        long lastStepCountLog = firstStepCountTimestamp;

        boolean terminationPredicateWasTrue = false;
        boolean maxStepCountWasReached = false;
        // The work list is checked first, so an empty list ends the loop without calling the
        // termination predicate and the flag stays false. shouldTerminate also throws when the
        // thread is interrupted; the assignment inside the condition keeps the predicate result
        // for the premature-termination log.
        while (!compiler.getWorkList().isEmpty() && !(terminationPredicateWasTrue = shouldTerminate(stepCount))) {
            // Checked before the increment, so the loop ends with stepCount equal to the count for
            // which the compiler reported its maximum as reached.
            if (compiler.maxStepCountReached(stepCount)) {
                maxStepCountWasReached = true;
                break;
            }

            stepCount++;
            long now = System.currentTimeMillis();
            if (now >= lastStepCountLog + 60000) {
                log.info("{} solver step={}, worklist size={}, ms={}",
                        compiler.getAnalysisKind(),
                        stepCount,
                        compiler.getWorkList().size(),
                        now - firstStepCountTimestamp);
                lastStepCountLog = now;
            }

            // The second element is the state at entry of the node's containing type and
            // identifies the calling context; the state at the node itself is read from the
            // partial summary below.
            Pair<ArNode, AnalysisState<V>> workingNodeAndStateAtEntry = compiler.getWorkList().poll();
            ArNode node = workingNodeAndStateAtEntry.first;
            AnalysisState<V> stateAtEntry = workingNodeAndStateAtEntry.second;

            // Only entry nodes can be widened; when widening applies, the exit node of this
            // context already holds a state and the body of the type is not walked.
            if (widen(node, stateAtEntry)) {
                DebugHelper.determinismCheck("skipping main loop step because of widening: step {} at node {}",
                        stepCount, node);
                continue;
            }

            // On entering a type, record its file and evaluate its constants
            if (node instanceof ArEntryNode entryNode) {
                // This happens on every poll of an entry node, not only the first; the file is
                // recorded only when the node has one.
                ArFile arFile = node.getArFileOrNull();
                if (!(null == arFile)) {
                    compiler.getProjectContext().addToFileIdsTouchedDuringAnalysis(arFile);
                }
                compiler.getProjectContext().evaluateConstants(entryNode.getContainingType(), constantEvaluationStepMultiplier);
            }

            // The stored partial summary is the join of everything propagated to this node in this
            // context, so it can hold more than the state that caused the push.
            AnalysisState<V> nodeState =
                    compiler.getSolverState().getPartialSummary(workingNodeAndStateAtEntry);
            // Read only when the bound is enabled; otherwise it stays 0 and no path-length call
            // reaches the solver state.
            int currentPositionMinPathLength =
                    minPathLengthLimitEnabled
                    ? compiler.getSolverState().getMinPathLengthForPartialSummary(workingNodeAndStateAtEntry)
                    : 0;
            // Sizes are measured before the transformer runs; they feed the averages, the maximum,
            // the profiler and the state-limit check.
            int varCountInState = nodeState.mkVariableCount();
            stateSizesKeys += varCountInState;
            int valueCountInState = nodeState.mkValueCount();
            stateSizesValues += valueCountInState;
            if (valueCountInState > maxStateSizeValues) {
                maxStateSizeValues = valueCountInState;
            }
            if (null != stateSizeProfilerOrNull) {
                stateSizeProfilerOrNull.record(node.getContainingType(), varCountInState, valueCountInState);
            }

            // When the state is too large in a deep file, the rest of the type is bypassed. The
            // exit node of this context receives the state at entry, not the current state, so
            // effects of the skipped body are lost, but callers still get a return; the exit
            // inherits the current minimum path length unchanged.
            if (shouldSkipDueToStateLimits(node, varCountInState, valueCountInState, maxVariableCountInState,
                    maxValueCountInState, maxFileDepthForLargeState)) {
                // Skip the rest of the type by passing the entry state directly to its exit node.
                ArExitNode analysisExit = node.getContainingType().getExitNode();
                Pair<ArNode, AnalysisState<V>> exitPair = new Pair<>(analysisExit, stateAtEntry);
                compiler.getSolverState().putPartialSummary(exitPair, stateAtEntry,
                        compiler.getAnalysisStateCanonifier());
                if (minPathLengthLimitEnabled) {
                    compiler.getSolverState().updateMinPathLengthForPartialSummary(
                            exitPair, currentPositionMinPathLength, true, false);
                }
                compiler.getWorkList().push(exitPair);
                continue;
            }

            // Dropped items compute no successors, but their partial summary stays, so
            // updateSuccessor can reschedule them when a shorter path brings them back under the
            // bound.
            if (dropIfPathLengthLimitReached(node, stateAtEntry, currentPositionMinPathLength)) {
                continue;
            }

            // Two caches wrap the same call-site resolver: one is used by the transformer, the
            // other for invocation targets. Both are created per step, so cached resolutions never
            // carry over to later steps with different states.
            CachingCallSiteResolver<V> cachingCallSiteResolver =
                    new CachingCallSiteResolver<>(compiler.getCallSiteResolver());
            CachingCallSiteResolver<V> cachingCallSiteResolverForTransformation =
                    new CachingCallSiteResolver<>(compiler.getCallSiteResolver());

            if (DebugHelper.INTERPROCEDURAL_SOLVER_MAIN_LOOP) {
                DebugHelper.interproceduralSolverMainLoop(node, stateAtEntry, nodeState, compiler, stepCount);
            }

            // transformedState refers to the state after the transformer has been applied (but before temporary
            // vars have been removed)
            AnalysisState<V> transformedState = applyTransformer(node, nodeState, stateAtEntry, cachingCallSiteResolverForTransformation);
            // A bottom result ends the step before node mappings are stored, listeners are
            // notified or any successor is updated.
            if (transformedState.isBottom()) {
                continue;
            }
            // Runs before invocation handling, so identifier values recorded in the solution
            // reflect the transformed state even when no successor changes.
            onNodeTransformed(node, stateAtEntry, nodeState, transformedState, stepCount);

            // Work on targets of the invocations
            boolean nonIsolatedJumpTargetExists = false;
            // The flag set here is true when some worked-on target is an ArTypeCallTarget; the
            // compiler uses it below to choose the state, if any, that flows directly to
            // intraprocedural successors.
            if (node instanceof ArInvocation arInvocation) {
                // Create a new Analysis State that is used for items on which we propagate further for this invocation
                AnalysisState<V> partOfStateToBeUsedForInvocation =
                        compiler.mkPartOfStateToBeUsedForInvocation(arInvocation, nodeState, transformedState);
                // The compiler decides which part of the before and after states a call sees. The
                // copy-on-write wrapper lets target pruning add limit flags without touching the
                // state it came from, and lets those flags be read back afterwards.
                CopyOnWriteAnalysisState<V> cowStateToBeUsedForInvocation =
                        CopyOnWriteAnalysisState.mk(partOfStateToBeUsedForInvocation);

                // Targets that already have a summary are joined back into the invocation's
                // successors during this call; targets without one get their entry node scheduled.
                nonIsolatedJumpTargetExists = workOnInvocation(cowStateToBeUsedForInvocation, arInvocation,
                        workingNodeAndStateAtEntry, maxTargetsForCall, cachingCallSiteResolver);

                // Take over the analysis limits flags collected while working on the invocation.
                transformedState.setAnalysisLimitsFlags(cowStateToBeUsedForInvocation.getAnalysisLimitsFlags());
            }

            // Some successors may receive a state different from transformedState. This map keeps track of the
            // state used for each successor.
            Map<ArNode, AnalysisState<V>> stateOfFollowerNodeBySuccessor = new HashMap<>();

            // State update and propagation
            if (! isExitNode(node)) {
                // Null means the compiler supplies no direct intraprocedural state here; then no
                // successor is updated, the per-successor map stays empty and listeners below see
                // transformedState.
                AnalysisState<V> partOfStateToBeUsedForIntraproceduralSuccessor =
                        compiler.mkPartOfStateToBeUsedForIntraproceduralSuccessorOrNull(transformedState,
                                nonIsolatedJumpTargetExists);
                if (null != partOfStateToBeUsedForIntraproceduralSuccessor) {
                    // Branching tests give each successor its own state, derived from the kinds of
                    // edge leading to it and cleaned of dead temporaries separately. Successors
                    // are visited in sorted order and updated one at a time, so the dead-code
                    // check in updateSuccessors still applies to each.
                    if (node instanceof ArTest arTestNode) {
                        for (ArNode successor : node.getSuccessors().stream().sorted().toList()) {
                            Set<ArNode.SuccessorType> successorTypes = arTestNode.getSuccessorTypes(successor);
                            AnalysisState<V> partOfStateToBeUsedForCurrentTestNodeSuccessor =
                                    compiler.computeStateForTestNodeSuccessor(arTestNode, stateAtEntry,
                                            nodeState, partOfStateToBeUsedForIntraproceduralSuccessor, successor,
                                            successorTypes);
                            partOfStateToBeUsedForCurrentTestNodeSuccessor =
                                    mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(partOfStateToBeUsedForCurrentTestNodeSuccessor, node, compiler);

                            stateOfFollowerNodeBySuccessor.put(successor, partOfStateToBeUsedForCurrentTestNodeSuccessor);
                            updateSuccessors(stateAtEntry, partOfStateToBeUsedForCurrentTestNodeSuccessor,
                                    Set.of(successor), node, currentPositionMinPathLength);
                        }
                    } else {
                        // Other nodes share one cleaned state among all successors;
                        // updateSuccessors sorts them itself.
                        partOfStateToBeUsedForIntraproceduralSuccessor =
                                mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(partOfStateToBeUsedForIntraproceduralSuccessor, node, compiler);
                        for (ArNode successor : node.getSuccessors()) {
                            stateOfFollowerNodeBySuccessor.put(successor, partOfStateToBeUsedForIntraproceduralSuccessor);
                        }
                        updateSuccessors(stateAtEntry, partOfStateToBeUsedForIntraproceduralSuccessor,
                                node.getSuccessors(), node, currentPositionMinPathLength);
                    }
                }
            } else {
                // At an exit node the end state becomes a summary sent to the callers of this
                // context; exit nodes have no intraprocedural propagation.
                updateAllInvocationSuccessorStatesWhenReturningFromCall(
                        stateAtEntry, transformedState, node.getContainingType(), currentPositionMinPathLength);
                // Afterwards, partial summaries of this context are dropped for every statement
                // except invocations and joins. Invocation partial summaries must stay, because
                // return processing reads them as the starting state for the successor.
                cleanPartialSummaryForType(node.getContainingType(), stateAtEntry);
            }

            // Listeners hear about every step that was not bottom: with a null successor when
            // there are none, otherwise once per successor in sorted order, with the state that
            // successor was given or transformedState when none was recorded.
            if (node.getSuccessors().isEmpty()) {
                statePropagationListeners.forEach(
                        spl -> spl.onIntraPropagation(node, null, nodeState, transformedState));
            } else {
                Collection<ArNode> successors = node.getSuccessors();
                if (successors.size() > 1) {
                    ArrayList<ArNode> sortedSuccessors = new ArrayList<>(node.getSuccessors());
                    Collections.sort(sortedSuccessors);
                    successors = sortedSuccessors;
                }
                for (ArNode successor : successors) {
                    statePropagationListeners.forEach(spl -> spl.onIntraPropagation(node, successor, nodeState,
                            stateOfFollowerNodeBySuccessor.getOrDefault(successor, transformedState)));
                }
            }
        }
        long cpuTimeMs =
                (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - cpuTimeBeforeSolverLoopNs) /
                        1_000_000;
        long totalWallClockTimeMs = (System.currentTimeMillis() - wallClockTimeBeforeSolverLoopMs);
        // Floating-point division, so a run of zero steps logs NaN or Infinity instead of
        // throwing.
        double averageWallClockTimeMs = totalWallClockTimeMs / (1.0 * stepCount);
        double averageCpuTimeMs = cpuTimeMs / (1.0 * stepCount);
        log.info("{} solver loop for batch #{}.{} left after altogether {} steps, encountered {} distinct call " +
                        "targets, " +
                        "each step took on average {}ms ({}ms CPU time), altogether {}ms ({}ms CPU time)",
                compiler.getAnalysisKind(),
                batchStats.getBatchNumber(),
                batchStats.getSubBatchNumber(),
                stepCount, calledTargets.size(), averageWallClockTimeMs, averageCpuTimeMs, totalWallClockTimeMs,
                cpuTimeMs);
        double avgKeys = 1.0 * stateSizesKeys / stepCount;
        double avgValues = 1.0 * stateSizesValues / stepCount;
        log.info("The average state per analysis step of batch #{}.{} had {} keys (variables) and {} values, " +
                        "maximal values size was {}",
                batchStats.getBatchNumber(), batchStats.getSubBatchNumber(), avgKeys, avgValues, maxStateSizeValues);
        if (null != stateSizeProfilerOrNull) {
            stateSizeProfilerOrNull.logTopCallTargetsByAverageValueCount(Integer.MAX_VALUE,
                    compiler.getAnalysisKind(), batchStats.getBatchNumber(), batchStats.getSubBatchNumber());
        }

        // Call-depth figures come from the call-site resolver and are registered together with the
        // step count, target count, timings, the path-length flag and the averages.
        int maximalCallDepthActuallyReached = compiler.getCallSiteResolver().getMaximalCallDepthActuallyReached();
        boolean hasHitCallDepthLimit = compiler.getCallSiteResolver().getMaximalCallDepthLimitWasHit();
        BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind = new BatchEntryStatsForOneAnalysisKind(stepCount,
                calledTargets.size(), totalWallClockTimeMs, cpuTimeMs, maximalCallDepthActuallyReached,
                hasHitCallDepthLimit, maxPathLengthLimitWasHit, averageWallClockTimeMs, averageCpuTimeMs,
                avgKeys, avgValues);
        batchStats.register(compiler.getAnalysisKind().toString(), statsForOneAnalysisKind);

        // After a premature stop the type-analysis call graph is logged, per type at debug level
        // or as totals at info level.
        if (terminationPredicateWasTrue || maxStepCountWasReached) {
            String prematureTerminationReason =
                    terminationPredicateWasTrue ? "termination predicate was true" : "max step count was reached";
            log.info("Solver loop terminated prematurely ({})", prematureTerminationReason);

            if (log.isDebugEnabled()) {
                longLogCallGraphDebugLevel(compiler.getTypeAnalysisSolution());
            } else {
                shortLogCallGraphInfoLevel(compiler.getTypeAnalysisSolution());
            }
        }

        // File-level call graphs are logged only for the type analysis, when enabled in the
        // configuration or requested for this batch number.
        if ((Configuration.getInstance().isLogCallGraphsOnFileLevel()
                    || DebugHelper.shouldDumpCallGraphForBatch(batchStats.getBatchNumber()))
                && compiler.getAnalysisKind() == AnalysisKind.TYPE) {
            logCallGraphOnFileLevel(compiler.getTypeAnalysisSolution(), compiler.getProjectContext(),
                    batchStats.getBatchNumber(), batchStats.getSubBatchNumber());
        }

        compiler.logAfterSolving();

        solverDebugLogger.logSolverEnd(startTypes);

        // The solution is filled before the solver state is cleared; since that state is shared
        // through the compiler, the next run starts without the partial summaries and summaries of
        // this one.
        analysisSolutionUnderConstruction.fillFrom(compiler.getSolverState());
        compiler.getSolverState().clear();
        analysisSolutionUnderConstruction.consolidate();
        return analysisSolutionUnderConstruction;
    }

    /**
     * With a bound of 50, a position whose minimum path length is 49 is processed and one at 50 is
     * dropped. Always false when the bound is disabled.
     */
    boolean dropIfPathLengthLimitReached(ArNode node,
                                         AnalysisState<V> stateAtEntry,
                                         int currentPositionMinPathLength) {
        if (minPathLengthLimitEnabled
            && currentPositionMinPathLength >= maxPathLengthForThisAnalysisKind) {
            maxPathLengthLimitWasHit = true;
            log.info("{} Path length limit ({}) reached at position {} in {} -- dropping (no followers computed)",
                    compiler.getAnalysisKind(),
                    maxPathLengthForThisAnalysisKind,
                    currentPositionMinPathLength,
                    node.getContainingType());
            return true;
        }
        return false;
    }

    /**
     * A limit applies only if it is greater than zero, the count exceeds it, the file depth from
     * the call-site resolver exceeds maxFileDepthForLargeState, and the node is not an exit node,
     * so an exit is never bypassed. With a variable limit of 1000 and a depth limit of 2, a state
     * of 1200 variables is bypassed at file depth 3 but processed at depth 2. The variable check
     * runs first, so at most one reason is logged.
     */
    private boolean shouldSkipDueToStateLimits(ArNode node, int varCountInState, int valueCountInState,
                                               int maxVariableCountInState, int maxValueCountInState, int maxFileDepthForLargeState) {
        ArFile arFile = node.getArFileOrNull();
        int fileDepth = compiler.getCallSiteResolver().getFileDepth(arFile);

        if (maxVariableCountInState > 0 && varCountInState > maxVariableCountInState && fileDepth > maxFileDepthForLargeState && !(node instanceof ArExitNode)) {
            DebugHelper.determinismCheck("skipping flow at node {}: state has more than {} variables: {}", node.getId(),
                    maxVariableCountInState, varCountInState);
            log.warn("Skipping rest of the type due to maxFileDepthForLargeState exceeded. " +
                      "varCountInState={}, fileDepth={}, node={}, file={}", varCountInState, fileDepth, node.getId(), arFile.getName());
            return true;
        }

        if (maxValueCountInState > 0 && valueCountInState > maxValueCountInState && fileDepth > maxFileDepthForLargeState && !(node instanceof ArExitNode)){
            DebugHelper.determinismCheck("skipping flow at node {}: state has more than {} values: {}", node.getId(),
                    maxValueCountInState, valueCountInState);
            log.warn("Skipping rest of the type due to maxFileDepthForLargeState exceeded. " +
                            "valueCountInState={}, fileDepth={}, node={}, file={}", valueCountInState, fileDepth, node.getId(), arFile.getName());
            return true;
        }

        return false;
    }

    /**
     * Lists every reached type in ascending id order, with its statement count, its number of
     * calling invocations, and the sorted ids of the distinct types that contain those
     * invocations; i is only the position in the listing.
     */
    private void longLogCallGraphDebugLevel(ITypeAnalysisSolution typeAnalysisSolution) {
        CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        Set<ArType> reachedArTypes = cg.getTypes();
        log.debug("Logging call graph with {} reached ArType instances", reachedArTypes.size());
        int i = 0;
        for (ArType reachedArType :
                cg.getTypes().stream()
                        .sorted((t1, t2) -> (t1.getId() - t2.getId()))
                        .toList()) {
            i++;
            Set<ArInvocation> callingInvocations = cg.getCallers(reachedArType);
            TreeSet<Integer> callingArTypeIds = new TreeSet<>();
            for (ArInvocation invocation : callingInvocations) {
                callingArTypeIds.add(invocation.getContainingType().getId());
            }
            log.debug("  {}. Reached ArType #{} {} with {} statements and {} calling invocations in {} other types " +
                            "{}",
                    i, reachedArType.getId(), reachedArType.getFullyQualifiedName(),
                    null == reachedArType.getStatements()
                    ? null : Integer.valueOf(reachedArType.getStatements().size()),
                    callingInvocations.size(), callingArTypeIds.size(), callingArTypeIds);
        }
    }

    /**
     * Types without statements count as zero statements; with no reached types the average is NaN
     * from floating-point division.
     */
    private void shortLogCallGraphInfoLevel(ITypeAnalysisSolution typeAnalysisSolution) {
        CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        Set<ArType> reachedArTypes = cg.getTypes();
        int arTypeCount = reachedArTypes.size();
        long stmtCount = reachedArTypes.stream()
                .mapToLong(t -> null == t.getStatements() ? 0L : (long) t.getStatements().size()).sum();
        double statementsOnAvg = (1.0 * stmtCount / arTypeCount);
        log.info("Call graph has {} nodes with altogether {} statements, which is on average {}",
                arTypeCount, stmtCount, statementsOnAvg);
    }

    /**
     * Builds a map from each source file to the files its reachable types call, starting from each
     * entry type's startup helper when there is one, and logs each edge with forward slashes.
     * LinkedHashMap and LinkedHashSet keep the order in which files were found; when the only
     * source file has no targets, a single line says so instead.
     */
    private void logCallGraphOnFileLevel(ITypeAnalysisSolution typeAnalysisSolution, IProjectContext projectContext,
                                         int batchNumber, int subBatchNumber) {
        Map<Path, Set<Path>> result = new LinkedHashMap<>();
        CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();

        for (ArType entry : cg.getEntryTypes()) {
            if (null == entry.getArFileOrNull()) {
                continue;
            }

            ArType startingPoint = getStartingPointForEntry(entry, cg);

            if (startingPoint.getArFileOrNull() == null) {
                continue;
            }

            fillCallGraph(startingPoint, typeAnalysisSolution, projectContext, result);
        }

        // Counts edges by summing the sizes of all target sets.
        int callGraphEdgeCount = result.values().stream().mapToInt(Collection::size).sum();
        log.info("Call graph for batch {}/{} with {} file-level edges", batchNumber, subBatchNumber, callGraphEdgeCount);
        if (result.size() == 1 && result.values().iterator().next().isEmpty()) {
            log.info("Call graph for batch {}/{}: no references to other files", batchNumber, subBatchNumber);
        } else {
            result.forEach((src, tgts) -> {
                tgts.forEach(tgt ->
                                log.info("Call graph file-level edge for batch {}/{}: \"{}\" -> \"{}\"",
                                batchNumber, subBatchNumber,
                                src.toString().replace('\\', '/'),
                                tgt.toString().replace('\\', '/')));
            });
        }
    }

    /**
     * Depth-first walk from the starting point over the type-analysis targets; the seen set stops
     * a type from being pushed twice, so cycles terminate. Targets without a file are neither
     * recorded nor visited, so every popped type has a file, given that the caller checks the
     * starting point. Edges inside the same file are not recorded.
     */
    private void fillCallGraph(ArType startingPoint,
                               ITypeAnalysisSolution typeAnalysisSolution,
                               IProjectContext projectContext,
                               Map<Path, Set<Path>> result) {
        Stack<ArType> workList = new Stack<>();
        Set<ArType> seen = new HashSet<>();
        workList.push(startingPoint);
        while (!workList.isEmpty()) {
            ArType currentType = workList.pop();
            Path srcPath = projectContext.getRelativeOriginalFile(Path.of(currentType.getArFileOrNull().getFilepath()));
            Set<Path> targetFiles = result.computeIfAbsent(srcPath, k -> new LinkedHashSet<>());

            for (ArType target : typeAnalysisSolution.getTargets(currentType)) {
                ArFile targetArFileOrNull = target.getArFileOrNull();
                if (null == targetArFileOrNull) { continue; }
                Path tgtPath = projectContext.getRelativeOriginalFile(Path.of(targetArFileOrNull.getFilepath()));
                if (!srcPath.equals(tgtPath)) { targetFiles.add(tgtPath); }
                if (seen.add(target)) { workList.push(target); }
            }
        }
    }

    /**
     * A startup helper call is an invocation inside an ArStartupHelperMethod whose only successor
     * is an exit node; the helper containing the first such caller is returned. When no such
     * caller exists, the entry type itself is the starting point.
     */
    public static ArType getStartingPointForEntry(ArType entry, CallGraph<TypeAnalysisValue> cg) {
        Set<ArInvocation> invocations = cg.getCallers(entry);
        List<ArInvocation> helperInvocations = (invocations.stream()
                .filter(invocation ->
                        invocation.getContainingType() instanceof ArStartupHelperMethod
                                && 1 == invocation.getSuccessors().size()
                                && (invocation.getSuccessors().iterator().next() instanceof ArExitNode))
                .toList());

        if (!helperInvocations.isEmpty()) {
            if (helperInvocations.size() > 1) {
                log.warn("Found more than one helper invocation for entry '{}' - This should never happen!", entry.getName());
            }
            return helperInvocations.stream()
                    .map(ArNode::getContainingType)
                    .findFirst()
                    .get();
        }
        log.warn("Found 0 (zero) helper startup methods for entry '{}' - This should only happen if we hit " +
                "a step count limit and so, do not start analysis at all for some startup helper.", entry.getName());
        return entry;
    }

    /**
     * Only statements that are neither invocations nor joins lose their partial summary for this
     * entry state.
     */
    private void cleanPartialSummaryForType(ArType arType, AnalysisState<V> stateAtEntry) {
        arType.getStatements().stream()
                .filter(e -> !(e instanceof ArInvocation))
                .filter(e -> !(e instanceof ArJoin))
                .forEach(arNode ->
                        compiler.getSolverState().cleanPartialSummary(arNode, stateAtEntry)
                );
    }

    /**
     * The widening receives the entry state together with the type's current call depth and file
     * depth. A non-null result is stored as the exit state of this context and pushed, the exit
     * inherits the entry node's minimum path length, and true makes the loop skip the step. Any
     * other node, or a null widening result, gives false.
     */
    boolean widen(ArNode node, AnalysisState<V> stateAtEntry) {

        if (node instanceof ArEntryNode entryNode) {
            int currentCallDepth = compiler.getCallSiteResolver().getCallDepth(entryNode.getContainingType());
            int currentFileDepth = compiler.getCallSiteResolver().getFileDepth(entryNode.getContainingType().getArFileOrNull());

            StartStateWithLimits<V> startStateWithLimits =
                    new StartStateWithLimits<>(stateAtEntry, currentCallDepth, currentFileDepth);

            AnalysisState<V> widenState = compiler.getWidening().widen(node.getContainingType(), startStateWithLimits);
            if (widenState != null) {
                ArExitNode analysisExit = entryNode.getContainingType().getExitNode();
                Pair<ArNode, AnalysisState<V>> exitPair = new Pair<>(analysisExit, stateAtEntry);
                compiler.getSolverState().putPartialSummary(exitPair, widenState, compiler.getAnalysisStateCanonifier());
                if (minPathLengthLimitEnabled) {
                    int inheritedMinPathLength =
                            compiler.getSolverState().getMinPathLengthForPartialSummary(new Pair<>(node, stateAtEntry));
                    compiler.getSolverState().updateMinPathLengthForPartialSummary(
                            exitPair, inheritedMinPathLength, true, false);
                }
                compiler.getWorkList().push(exitPair);
                return true;
            }

        }
        return false;
    }

    /**
     * Values are resolved per identifier from the transformed state and added to the solution; for
     * entry nodes the values of each parameter of the type are resolved and stored as well.
     */
    private void updateSolutionNodeMappings(ArNode node, AnalysisState<V> nodeStateAfterTransformation) {
        // We want to store the mappings of both the current node and all its direct and indirect children

        List<ArNode> nodes = getNodesToStoreValuesFor(node);

        for (ArNode n : nodes) {
            Set<V> mappings = compiler.getMappingsResolver().resolve(n, nodeStateAfterTransformation);
            analysisSolutionUnderConstruction.addValues(n, mappings);
        }

        if (node instanceof ArEntryNode) {
            // Check if "global" parameters of the current entry (if any) can be resolved and store them
            ArType type = node.getContainingType();
            for (DataInstance dataInstance : type.getAllParameters()) {
                Set<V> dataInstanceValues =
                        nodeStateAfterTransformation.resolveMappings(type, dataInstance.getName());
                analysisSolutionUnderConstruction.addParamValues(
                        type,
                        dataInstance,
                        dataInstanceValues);
            }
        }
    }

    /**
     * Collects the node and its descendants, keeps only identifiers whose containing type is the
     * node's, and sorts them so values are added in a fixed order. Descendants belonging to other
     * types are dropped even though they sit below this node.
     */
    private List<ArNode> getNodesToStoreValuesFor(ArNode cfgNode) {
        List<ArNode> nodes = cfgNode.getDescendantsCopy();

        // Add the cfgNode to the list to be considered:
        nodes.add(cfgNode);

        if (nodes.contains(null))
            log.warn("Concurrency: There is at least one null element in the collection returned by " +
                            "cfgNode.getDescendants(). Class: {}. File: {}",
                    cfgNode.getClass().getSimpleName(), cfgNode.getArFileOrNull().getFilepath());

        // Ensure that we operate on nodes of the containing type of the cfg node:
        int containingTypeOfCfgNodeId = cfgNode.getContainingType().getId();
        nodes.removeIf(
                n ->
                        null == n.getContainingType()
                        || n.getContainingType().getId() != containingTypeOfCfgNodeId
                        || !shouldUpdateNodeMapping(n));

        Collections.sort(nodes);

        return nodes;
    }

    private boolean shouldUpdateNodeMapping(ArNode n) {
        return n instanceof ArIdentifier;
    }

    private boolean isExitNode(ArNode node) {
        return node instanceof ArExitNode;
    }

    /**
     * The solution mappings are updated first, then the debug logger runs, then the compiler hook.
     * The work list size is wrapped in a Memoization, so it is only computed if the logger asks
     * for it.
     */
    private void onNodeTransformed(ArNode node,
                                   AnalysisState<V> stateAtEntry,
                                   AnalysisState<V> stateBeforeTransformation,
                                   AnalysisState<V> stateAfterTransformation,
                                   long solverStep) {
        updateSolutionNodeMappings(node, stateAfterTransformation);
        solverDebugLogger.logSolverStep(
                node,
                stateAtEntry,
                stateBeforeTransformation,
                stateAfterTransformation,
                new Memoization<>(() -> compiler.getWorkList().size()));
        compiler.onNodeTransformed(node, stateAtEntry, stateBeforeTransformation, stateAfterTransformation, solverStep);
    }

    /**
     * The compiler builds a transformer for this node and context, using this step's own caching
     * resolver, and it is applied to the node's partial summary, not to the entry state.
     */
    private AnalysisState<V> applyTransformer(ArNode node,
                                              AnalysisState<V> nodeState,
                                              AnalysisState<V> stateAtEntry,
                                              CachingCallSiteResolver<V> cachingCallSiteResolverForTransformation) {
        assert nodeState != null;
        Transformer<AnalysisState<V>> transformer = compiler.compile(node, stateAtEntry, cachingCallSiteResolverForTransformation);
        return transformer.transform(nodeState);
    }

    /**
     * The predicate is tested first; only when it is false is interruption checked, which throws
     * rather than returning.
     */
    private boolean shouldTerminate(int stepCount) {
        if (terminationPredicate.test(stepCount)) {
            log.info("Stopping interprocedural solver ({}) for batch #{}.{} due to termination predicate after {} steps.",
                    compiler.getAnalysisKind(),
                    batchStats.getBatchNumber(),
                    batchStats.getSubBatchNumber(),
                    stepCount);
            return true;
        }
        throwIfInterrupted();
        return false;
    }

    /**
     * Thread.isInterrupted does not clear the interrupt flag, so it stays set for the caller. The
     * debug logger is closed before the exception, which carries the kind, the batch numbers and
     * the step count.
     */
    private void throwIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            solverDebugLogger.logSolverEnd();
            throw new RuntimeException(
                    "Interprocedural solver (" + compiler.getAnalysisKind() + ") for batch #"
                            + batchStats.getBatchNumber() + "." + batchStats.getSubBatchNumber()
                    + " was interrupted after " + stepCount + " steps");
        }
    }

    /**
     * Entry types are visited in the TreeMap's order; a type without a startup helper is logged
     * and skipped, so it gets no work item.
     */
    private void initEntryPartialSummaryAndPushToWorklist(TreeMap<ArType, AnalysisState<V>> initStateMap) {
        Map<ArType, ArStartupHelperMethod> entryArTypeToStartupHelperMethod =
                compiler.mkEntryPointToStartupHelperMethodsMap(initStateMap.keySet());

        for (Map.Entry<ArType, AnalysisState<V>> entryTypeToEntryState : initStateMap.entrySet()) {
            ArType entryArType = entryTypeToEntryState.getKey();
            AnalysisState<V> initState = entryTypeToEntryState.getValue();
            ArStartupHelperMethod startupHelperMethod = entryArTypeToStartupHelperMethod.get(entryArType);
            if (startupHelperMethod == null) {
                log.error("Could not create startup helper method helper for entry type:{}, file:{}", entryArType,
                        entryArType.getFilepathOrNull());
                continue;
            }
            initEntryPartialSummaryAndPushToWorklist(initState, startupHelperMethod);
        }
    }

    /**
     * The work item is the helper's entry node with the initial state as context. Any partial
     * summary already stored for that key is joined in, the result is normalized, its path length
     * set to 0 when the bound is on, then stored and pushed with no caller, since no invocation
     * leads here.
     */
    private void initEntryPartialSummaryAndPushToWorklist(AnalysisState<V> initState, ArStartupHelperMethod startupHelperMethod) {
        if (startupHelperMethod == null) {
            log.error("Startup helper method is null");
            return;
        }

        ArEntryNode entryNode = startupHelperMethod.getEntryNode();
        if (entryNode == null) {
            log.error("Entry node for startup helper method " + startupHelperMethod + " is null");
            return;
        }

        Pair<ArNode, AnalysisState<V>> key = new Pair<>(entryNode, initState);
        AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(key);
        CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(initState);
        cow.join(
                oldState,
                AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);
        AnalysisState<V> normalized =
                compiler.normalizeStateForPartialSummary(cow.getWrapped(), entryNode);
        if (minPathLengthLimitEnabled) {
            // Entry nodes start with a path length of 0
            compiler.getSolverState().updateMinPathLengthForPartialSummary(key, 0, true, false);
        }
        updateStateToPartialSummary(normalized, key, oldState, true);
        tryPushWorkItem(key, normalized, null, null);
    }

    /**
     * Returns what the work list returns. The invocation pair is passed when entering a callee so
     * the work list can record the caller; the caller level is passed when pushing an invocation
     * successor after a return; both null means an ordinary intraprocedural push.
     */
    private boolean tryPushWorkItem(Pair<ArNode, AnalysisState<V>> key,
                                    AnalysisState<V> newStateForKey,
                                    Pair<ArInvocation, AnalysisState<V>> invocationPairWhenProcessingInvocationOrNull,
                                    WorkList.WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {
        solverDebugLogger.logWorkListPush(key.first.getId(), newStateForKey);
        return compiler.getWorkList().push(key,
                invocationPairWhenProcessingInvocationOrNull,
                callerWorkListLevelWhenProcessingExitOrNull);
    }

    /**
     * The new state is joined with the stored one unless that is bottom, so a stored partial
     * summary only grows. isSummary is true for callee entry states and states after a return, and
     * only those get the compiler's active-lazy cleanup before normalization and storage.
     */
    private void updateStateToPartialSummary(AnalysisState<V> newPartialSummary,
                                             Pair<ArNode, AnalysisState<V>> key,
                                             AnalysisState<V> oldStateForKey,
                                             boolean isSummary) {
        CopyOnWriteAnalysisState<V> newPartialSummaryJoinedWithPartialSummary =
                CopyOnWriteAnalysisState.mk(newPartialSummary);
        if (!oldStateForKey.isBottom()) {
            newPartialSummaryJoinedWithPartialSummary
                    .join(
                            oldStateForKey,
                            AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);
        }

        if (isSummary) {
            compiler.cleanActiveLazy(newPartialSummaryJoinedWithPartialSummary);
        }

        AnalysisState<V> newNormalized = compiler.normalizeStateForPartialSummary(
                newPartialSummaryJoinedWithPartialSummary.getWrapped(), key.first);
        compiler.getSolverState().putPartialSummary(key, newNormalized, compiler.getAnalysisStateCanonifier());
    }

    /**
     * Targets whose resolution hit any limit are dropped, but their flags are merged into the call
     * state, so the caller still learns that a limit was hit. For an invocation outside a start
     * type, more targets than maxTargetsForCall skip the call entirely: with a limit of 5, seven
     * targets mean no target is worked on and false is returned. The debug line shows at most the
     * first 20 targets.
     */
    private boolean workOnInvocation(CopyOnWriteAnalysisState<V> cowStateAtInvocation, ArInvocation invocation,
                                     Pair<ArNode, AnalysisState<V>> workingNodeAndStateAtEntry, int maxTargetsForCall,
                                     CachingCallSiteResolver<V> cachingCallSiteResolver) {
        List<ICallTarget> allUnsortedTargets =
                getUnSortedTargets(cowStateAtInvocation.getWrapped(), invocation, cachingCallSiteResolver);

        // Target list pruning based on analysis limits flags.
        // - Filters out targets which had any limits flags triggered during the target resolution process.
        // - Collects all limits flags into the analysis limits flags of the
        //   current state (i.e. of the cow copy).
        List<ICallTarget> unsortedTargets = new ArrayList<>();
        for (ICallTarget target : allUnsortedTargets) {
            AnalysisLimitsFlags flags = target.getAnalysisLimitsFlags();
            cowStateAtInvocation.setAnalysisLimitsFlags(
                    cowStateAtInvocation.getAnalysisLimitsFlags().addFlags(flags));
            if (! flags.hitAnyLimits()) {
                unsortedTargets.add(target);
            }
        }

        if (DebugHelper.DETERMINISM_CHECK)
            DebugHelper.determinismCheck("got targets {} for invocation {}", unsortedTargets.stream().sorted().toList(), invocation);
        if (! startTypeIds.contains(invocation.getContainingType().getId())) {
            if (unsortedTargets.size() > maxTargetsForCall) {
                if (log.isDebugEnabled() && alreadySignalledSkipsBecauseOfMaxTargetsForCall.add(invocation.getId())) {
                    if (unsortedTargets.size() <= 20) {
                        log.debug("[HEURISTIC LIMIT REACHED - {}] Skipping invocation {}: has more than {} targets: {}, {}",
                                "maxTargetsForCall", invocation, maxTargetsForCall, unsortedTargets.size(), unsortedTargets);
                    } else {
                        log.debug("[HEURISTIC LIMIT REACHED - {}] Skipping invocation {}: has more than {} targets: {}, first 20: {}",
                                "maxTargetsForCall", invocation, maxTargetsForCall, unsortedTargets.size(), unsortedTargets.subList(0, 20));
                    }
                }
                return false;
            }
        }
        
        return (! unsortedTargets.isEmpty()
                && workOnTargets(cowStateAtInvocation.getWrapped(), workingNodeAndStateAtEntry, unsortedTargets));
    }

    /**
     * Adds in long and caps at Integer.MAX_VALUE, so MAX_VALUE + 1 stays MAX_VALUE instead of
     * wrapping to a negative value; smaller sums pass through unchanged.
     */
    private static int addSaturating(int a, int b) {
        long sum = (long) a + (long) b;
        return sum >= (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    /**
     * Successors are sorted so work items are pushed in a deterministic order. For test nodes,
     * successors that the project context knows to be dead for that test are skipped and receive
     * no state.
     */
    private void updateSuccessors(AnalysisState<V> stateAtEntry,
                                  AnalysisState<V> transformedState,
                                  Collection<ArNode> successors,
                                  ArNode node,
                                  int currentPositionMinPathLength) {
        if (successors.size() > 1) {
            ArrayList<ArNode> sortedSuccessors = new ArrayList<>(successors);
            Collections.sort(sortedSuccessors);
            successors = sortedSuccessors;
        }

        for (ArNode successorNode : successors) {
            if (node instanceof ArTest arTest
                    && compiler.getProjectContext().isKnownToBeDeadCode(successorNode, arTest)) {
                String filename = node.getArFileOrNull() == null ? "" : node.getArFileOrNull().getName();
                log.debug("Skipping dead code in: {}, file: {}",
                        node.getContainingType().getName(), filename);
                continue;
            }

            updateSuccessor(stateAtEntry, transformedState, successorNode, currentPositionMinPathLength);

        }
    }

    /**
     * Intraprocedural successors keep the caller's context, so the key is the successor with the
     * same state at entry. The incoming state is joined with the stored one and normalized;
     * without the bound, a push happens only when this changes the stored state. With the bound,
     * the successor's minimum is updated with the current length plus one, and a crossing back
     * under the bound also pushes: with a bound of 10, a successor stored at 10 for which the
     * solver state now reports 7 is pushed even if its state is unchanged.
     */
    void updateSuccessor(AnalysisState<V> stateAtEntry,
                         AnalysisState<V> transformedState,
                         ArNode successorNode,
                         int currentPositionMinPathLength) {
        Pair<ArNode, AnalysisState<V>> key = new Pair<>(successorNode, stateAtEntry);

        CopyOnWriteAnalysisState<V> newState = CopyOnWriteAnalysisState.mk(transformedState);
        AnalysisState<V> previousState;
        previousState = compiler.getSolverState().getPartialSummary(key);
        newState.join(
                previousState,
                AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);
        AnalysisState<V> jointState = newState.getWrapped();
        AnalysisState<V> normalized =
                compiler.normalizeStateForPartialSummary(jointState, successorNode);

        boolean contentGrew = ! normalized.equals(previousState);

        if (! minPathLengthLimitEnabled) {
            if (contentGrew) {
                updateStateToPartialSummary(normalized, key, previousState, false);
                tryPushWorkItem(key, normalized, null, null);
            }
            return;
        }

        int incomingMinPathLength = addSaturating(currentPositionMinPathLength, 1);
        int previousMinPathLength =
                compiler.getSolverState().getMinPathLengthForPartialSummary(key);
        int maxPathLength = maxPathLengthForThisAnalysisKind;
        // Compares the incoming state before the join with the stored one, so the solver state can
        // tell whether this path alone brings the same state.
        boolean incomingEqualsExisting = transformedState.equals(previousState);

        int newMinPathLength = compiler.getSolverState().updateMinPathLengthForPartialSummary(
                key, incomingMinPathLength, contentGrew, incomingEqualsExisting);

        boolean cameBackUnderTheLimit =
                previousMinPathLength >= maxPathLength && newMinPathLength < maxPathLength;

        if (contentGrew || cameBackUnderTheLimit) {
            updateStateToPartialSummary(normalized, key, previousState, false);
            tryPushWorkItem(key, normalized, null, null);
        }
    }

    /**
     * Builds the callee summary and, only when it is new or back under the bound, sends it to each
     * invocation registered for the last polled work list level, that is the calls that entered
     * this context. updateSummaryOfCurrentType joins the stored summary into summary in place, so
     * callers receive the joined summary. Each invocation gets its own copy, adapted by the
     * compiler and stripped of the return variable, applied for every caller level and every
     * successor in sorted order.
     */
    void updateAllInvocationSuccessorStatesWhenReturningFromCall(AnalysisState<V> exitingStateAtEntry,
                                                                 AnalysisState<V> exitingEndState,
                                                                 ArType arTypeBeingExitedFrom,
                                                                 int exitMinPathLength) {
        // Clean the state to create a summary.
        AnalysisState<V> summary =
                compiler.cleanStateToCreateSummary(arTypeBeingExitedFrom, exitingStateAtEntry, exitingEndState);
        boolean summaryIsNew =
                updateSummaryOfCurrentType(exitingStateAtEntry, summary, arTypeBeingExitedFrom, exitMinPathLength);
        if (summaryIsNew) {
            Set<ArInvocation> invocations = compiler.getWorkList().getInvocationsForWorkListLevelLastPolled();
            // Sorted for a deterministic order of work list operations.
            for (ArInvocation invocation : invocations.stream().sorted().toList()) {
                Set<WorkList.WorkListLevel<V>> workListLevels =
                        compiler.getWorkList().getCallerWorkListLevelsForLastPolledItem(invocation);
                // Invocations with no caller levels for the last polled item are skipped.
                if (workListLevels.isEmpty()) {
                    continue;
                }
                Collection<ArNode> invocationSuccessors = invocation.getSuccessors();

                CopyOnWriteAnalysisState<V> summaryCow = CopyOnWriteAnalysisState.mk(summary);
                // Let the compiler adapt the summary before it is joined
                compiler.onBeforeSummaryJoin(summaryCow, invocation, arTypeBeingExitedFrom);
                cleanReturnMappings(arTypeBeingExitedFrom, summaryCow);
                AnalysisState<V> summaryWOReturnMappings = summaryCow.getWrapped();

                for (WorkList.WorkListLevel<V> workListLevel : workListLevels) {
                    // Sorted for a deterministic order of work list operations.
                    for (ArNode invocationSuccessor : invocationSuccessors.stream().sorted().toList()) {
                        updateOneInvocationSuccessorStateWhenReturningFromCall(
                                summaryWOReturnMappings,
                                workListLevel, invocation, invocationSuccessor,
                                arTypeBeingExitedFrom, exitingStateAtEntry);
                    }
                }
            }
        }
    }

    /**
     * Removes the callee's mapping for the fixed return variable name; the return value reaches
     * the caller through the result identifier instead, read from a summary that still holds it.
     */
    private void cleanReturnMappings(ArType targetFunction, CopyOnWriteAnalysisState<V> state) {
        state.removeMappings(targetFunction, "_ws_tmp_var_:ret");
    }

    /**
     * Computes the state at one invocation successor after a callee returns. It starts from the
     * caller's partial summary at the invocation, clears or overwrites the variables the callee
     * may have changed, assigns the return value to the result identifier, joins the callee
     * summary and what the successor already had, drops the callee scope and dead temporaries, and
     * pushes the successor if its state grew or came back under the bound. The return is then
     * registered with the work list, and listeners receive the combined memory-location mapping.
     */
    void updateOneInvocationSuccessorStateWhenReturningFromCall(AnalysisState<V> summaryWOReturnMappings,
                                                                WorkList.WorkListLevel<V> callerWorkListLevel,
                                                                ArInvocation invocation,
                                                                ArNode invocationSuccessor,
                                                                ArType arTypeBeingExitedFrom,
                                                                AnalysisState<V> stateAtEntryInTypeBeingExitedFrom) {
        // A non-null entry-state processor for isolating calls marks the call as isolating
        // parameters from arguments; such calls map no arguments back and use the return variable
        // only when the compiler asks for it.
        boolean callWasIsolatingParametersFromArguments =
                null != compiler.mkEntryStateProcessorForIsolatingCallsOrNull(invocation, arTypeBeingExitedFrom);

        // Starting point for return processing is the state at the invocation.
        Pair<ArNode, AnalysisState<V>> invocationKey =
                new Pair<>(invocation, callerWorkListLevel.stateAtEntry);
        // Output of return processing is the state at the invocation successor.
        Pair<ArNode, AnalysisState<V>> invocationSuccessorKey =
                new Pair<>(invocationSuccessor, callerWorkListLevel.stateAtEntry);

        int maxPathLengthForComposition =
                minPathLengthLimitEnabled ? maxPathLengthForThisAnalysisKind : Integer.MAX_VALUE;
        int composedMinPathLength = 0;
        if (minPathLengthLimitEnabled) {
            // Compose the min path length at the invocation in the caller with the min path length of the callee
            // summary; stop early if the limit is already reached.
            composedMinPathLength =
                    composeMinPathLengthAcrossCall(
                            invocationKey, invocation, arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom);
            // At or above the bound, only the successor's minimum path length is recorded and
            // nothing is propagated, so the successor stays marked as over the bound until a
            // shorter path arrives.
            if (composedMinPathLength >= maxPathLengthForComposition) {
                compiler.getSolverState().updateMinPathLengthForPartialSummary(
                        invocationSuccessorKey, composedMinPathLength, true, false);
                return;
            }
        }

        // Collects, for each caller variable written by the return, which callee variable it came
        // from; it is handed to the listeners at the end.
        MemoryLocationMapping memoryLocationMappingAccu = new MemoryLocationMapping();

        // Starts from the caller's partial summary at the invocation in the caller's own context,
        // not from the state the callee was entered with.
        CopyOnWriteAnalysisState<V> newState = CopyOnWriteAnalysisState.mk(
                compiler.getSolverState().getPartialSummary(invocationKey));

        // Only for protocol analysis kind:
        // For method invocations that call parameterized functions we need to remove all mappings to values
        // that are passed as arguments in order to allow overwriting the abstract values with new ones from
        // the function summary.
        if (AnalysisKind.PROTOCOL == compiler.getAnalysisKind()
            && invocation instanceof ArMethodInvocation mi
            && arTypeBeingExitedFrom instanceof ArMethod arMethod) {
            // Unless the language is excluded, only parameters that are reassigned in the body are removed.
            boolean applyReassignmentGuard =
                    ! compiler.getProjectContext().getLanguage().isExcludedFromReassignmentAwareParameterStateMapping();
            // With the guard on, only reassigned parameters have their caller arguments cleared:
            // for parameters a and b where only b is reassigned, the mappings of b's argument and
            // its aliases are removed and a's stay. With the guard off, both are cleared.
            Set<String> paramsEverReassignedInBody = arMethod.getParamsEverReassignedInBody();
            for (String param : arMethod.getParameters()) {
                if (applyReassignmentGuard && ! paramsEverReassignedInBody.contains(param)){
                    continue;
                }
                List<ScopeAndName> scopeAndNameList = mkScopeAndNameListInCaller(param, arTypeBeingExitedFrom, mi);
                for (ScopeAndName scopeAndName : scopeAndNameList) {
                    newState.removeMappings(scopeAndName.scope(), scopeAndName.name());
                }
            }
        }

        // Join the summary to the processing state for the successor.
        // We exclude this step for the case that the current invocation is of type `import` and the language
        // resolves imports with file summaries.
        if (! (invocation instanceof ArImport
                && Configuration.getInstance()
                        .shouldResolveWithFileSummaries(compiler.getProjectContext().getLanguage()))) {
            // Scopes of the summary are taken in sorted order so the state is built the same way
            // every run. For imports in languages resolved with file summaries, this step and the
            // later summary join are both skipped.
            summaryWOReturnMappings.getMappingTypes().stream()
                    .sorted()
                    .forEachOrdered(typeFromSummary -> {
                        // For the scope being exited, the argument variables are mapped back into the caller
                        // before the summary mappings of that scope are added.
                        if (typeFromSummary.equals(arTypeBeingExitedFrom)) {
                            // Arguments are mapped back only for method invocations that do not
                            // isolate parameters; setMappings overwrites each caller variable with
                            // the callee's final values for the matching parameter or receiver.
                            if (invocationKey.first instanceof ArMethodInvocation methodInvocation
                                    && ! callWasIsolatingParametersFromArguments) {
                                TreeMap<ScopeAndName, Set<V>> afterCallMappingsForArguments =
                                        mkAfterCallMappingsForArguments(
                                                summaryWOReturnMappings, arTypeBeingExitedFrom, methodInvocation,
                                                memoryLocationMappingAccu,
                                                mkShouldMapBackCalleeVarNamePredicate(arTypeBeingExitedFrom));
                                for (var e1 : afterCallMappingsForArguments.entrySet()) {
                                    ScopeAndName argument = e1.getKey();
                                    Set<V> values = e1.getValue();
                                    newState.setMappings(argument.scope(), argument.name(), values);
                                }
                            }
                            // The exited scope's own mappings are then added, not set, so they
                            // join with what the state already holds for that scope.
                            for (var e1 : summaryWOReturnMappings.getMappings(typeFromSummary).entrySet()) {
                                newState.addMappings(typeFromSummary, e1.getKey(), e1.getValue());
                            }
                        } else {
                            // All other scopes are taken over variable by variable.
                            for (var varMapping : summaryWOReturnMappings.getMappings(
                                    typeFromSummary).entrySet()) {
                                // Variables that may stand for several instances get a weak update
                                // that adds values; all others get a strong update that replaces
                                // them. Each one is recorded in the memory mapping as caused by
                                // itself, plus any shared-scope write-back causes for this
                                // invocation.
                                if (ArUtils.varMightRepresentSeveralInstances(typeFromSummary,
                                        varMapping.getKey())) {
                                    newState.addMappings(typeFromSummary, varMapping.getKey(),
                                            varMapping.getValue());
                                } else {
                                    newState.setMappings(typeFromSummary, varMapping.getKey(),
                                            varMapping.getValue());
                                }
                                memoryLocationMappingAccu.addMapping(
                                        typeFromSummary, varMapping.getKey(),
                                        typeFromSummary, varMapping.getKey());
                                SharedScopeWritebackUtil.registerWriteBackCausesInMemoryLocationMapping(
                                        memoryLocationMappingAccu, invocation, arTypeBeingExitedFrom, typeFromSummary,
                                        varMapping.getKey());
                            }
                        }
                    });
        }

        // Read again from the summary store because summaryWOReturnMappings no longer holds the
        // return variable.
        AnalysisState<V> summaryWithReturnMappings = getSummary(
            invocation, arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom);

        // Add the return mappings (if any) to the state
        // Active when the call was not isolating parameters from arguments, or if the compiler asks for the
        // return value anyway.
        boolean shouldUseReturnMappings =
                ! callWasIsolatingParametersFromArguments
                || compiler.checkShouldUseReturnMappings(invocation);
        // The compiler names the callee variable that holds the result; its values go to the
        // invocation's result identifier, in the identifier's own scope or else its containing
        // type. Nothing happens when the invocation has no result identifier.
        if (shouldUseReturnMappings) {
            String returnMappingsSourceVarName = compiler.mkReturnMappingsSourceVarNameOrDefault(invocation);
            ArIdentifier identifierForStoringMethodResultOrNull
                    = invocation.getIdentifierForResultOrNull();
            if (null != identifierForStoringMethodResultOrNull) {
                ArType scopeOfIdentifierForStoringMethodResultOrNull =
                        identifierForStoringMethodResultOrNull.getScopeOrNull();
                if (null == scopeOfIdentifierForStoringMethodResultOrNull) {
                    scopeOfIdentifierForStoringMethodResultOrNull = identifierForStoringMethodResultOrNull.getContainingType();
                }
                if (null != scopeOfIdentifierForStoringMethodResultOrNull) {
                    Set<V> retVarValues =
                            summaryWithReturnMappings.getMappings(arTypeBeingExitedFrom, returnMappingsSourceVarName);
                    // Constructor results in Scala-or-later languages, and variables that may
                    // stand for several instances, are added to; any other result variable is
                    // overwritten with the returned values.
                    boolean isConstructorInvocationResult =
                        invocation instanceof ArMethodInvocation constructorMi
                        && constructorMi.isConstructorInvocation()
                        && constructorMi.getLanguage().isScalaOrLater();
                    if (isConstructorInvocationResult
                            || ArUtils.varMightRepresentSeveralInstances(
                                    scopeOfIdentifierForStoringMethodResultOrNull,
                                    identifierForStoringMethodResultOrNull.getName())) {
                        newState.addMappings(scopeOfIdentifierForStoringMethodResultOrNull,
                            identifierForStoringMethodResultOrNull.getName(), retVarValues);

                    } else {
                        newState.setMappings(scopeOfIdentifierForStoringMethodResultOrNull,
                            identifierForStoringMethodResultOrNull.getName(), retVarValues);
                    }
                    // Records the result variable as caused by the callee's return variable, for
                    // the listeners.
                    memoryLocationMappingAccu.addMapping(scopeOfIdentifierForStoringMethodResultOrNull,
                        identifierForStoringMethodResultOrNull.getName(), arTypeBeingExitedFrom,
                        returnMappingsSourceVarName);
                }
            }
        }

        // For isolating calls, add the values reflecting the predicate condition to the result variable.
        if (callWasIsolatingParametersFromArguments
            && compiler.checkShouldReflectPredicateCondition(invocation)) {
            ArIdentifier identifierForStoringMethodResultOrNull
                    = invocation.getIdentifierForResultOrNull();
            if (null != identifierForStoringMethodResultOrNull) {
                ArType scopeOfIdentifierForStoringMethodResultOrNull =
                        identifierForStoringMethodResultOrNull.getScopeOrNull();
                if (null == scopeOfIdentifierForStoringMethodResultOrNull) {
                    scopeOfIdentifierForStoringMethodResultOrNull = identifierForStoringMethodResultOrNull.getContainingType();
                }
                if (null != scopeOfIdentifierForStoringMethodResultOrNull) {
                    // The compiler supplies values reflecting the predicate condition for the
                    // result identifier, computed from the callee's entry state; an empty set adds
                    // nothing.
                    Set<V> reflectedValues = compiler.mkReflectedConditionValuesOrEmpty(
                            invocation, arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom,
                            identifierForStoringMethodResultOrNull.getName());
                    if (! reflectedValues.isEmpty()) {
                        newState.addMappings(scopeOfIdentifierForStoringMethodResultOrNull,
                                identifierForStoringMethodResultOrNull.getName(),
                                reflectedValues);
                    }
                }
            }
        }

        // Add the summary (again, except for the `imports` special case)
        if (! (invocation instanceof ArImport
                && Configuration.getInstance()
                        .shouldResolveWithFileSummaries(compiler.getProjectContext().getLanguage()))) {
            // Joined after the argument and result updates, merging the remaining callee-side
            // mappings into the state built so far.
            newState.join(
                    summaryWOReturnMappings,
                    AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);
        }

        // Join the state with the previous partial summary value for the successor node.

        AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(invocationSuccessorKey);
        // Taken before the join with the successor's stored state, so incomingEqualsExisting below
        // compares only what this return brings.
        AnalysisState<V> incomingBeforeOldStateJoin =
                newState.getWrapped();  // This state is the incoming state without the old state
        newState.join(
                oldState,
                AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);

        // Dropping the callee scope applies only to methods and only when no remaining mapping
        // type lies strictly inside the method. For kinds other than TYPE the compiler must also
        // report no type-analysis mapping type inside it at the successor, and for constructor
        // invocations the exited method must itself be a constructor.
        if (arTypeBeingExitedFrom instanceof ArMethod arMethodBeingExitedFrom) {
            // If after joining the summary, the processing state for the successor of the source invocation does
            // not have any mappings of variables from scopes strictly inside the function being exited, then the
            // function can be removed from the mapping types.
            if (! newState.getMappingTypes().stream()
                    .anyMatch(t -> ArUtils.hasStrictlyEnclosingType(t, arTypeBeingExitedFrom))) {
                if (compiler.getAnalysisKind() == AnalysisKind.TYPE
                    || ! compiler.hasTypeAnalysisMappingTypeStrictlyInside(arTypeBeingExitedFrom, invocationSuccessor)) {
                    if (invocationKey.first instanceof ArMethodInvocation mi) {
                        if (!mi.isConstructorInvocation() || arMethodBeingExitedFrom.isConstructor()) {
                            newState.removeMappings(arTypeBeingExitedFrom);
                        }
                    }
                }
            }
        }

        // Remove mappings for temporary variables which are no longer used after the invocation.
        AnalysisState<V> newStateUnwrapped =
                mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(newState, invocation, null);
        // Dead temporaries after the invocation are removed with no compiler for causality, so
        // values in surviving variables are rewritten but no causality hook runs.
        AnalysisState<V> normalized =
                compiler.normalizeStateForPartialSummary(newStateUnwrapped, invocationSuccessor);

        // Update the partial summary for the invocation successor, and pushing item onto the working list if
        // necessary.
        boolean invocationSuccessorContentGrew = ! normalized.equals(oldState);

        // Same rule as in updateSuccessor: the successor's minimum is updated with the composed
        // length, and it is rescheduled if its content grew or its minimum crossed back under the
        // bound.
        boolean invocationSuccessorCameBackUnderTheLimit = false;
        if (minPathLengthLimitEnabled) {
            boolean incomingEqualsExisting = incomingBeforeOldStateJoin.equals(oldState);
            int previousInvocationSuccessorMinPathLength =
                    compiler.getSolverState().getMinPathLengthForPartialSummary(invocationSuccessorKey);
            int newInvocationSuccessorMinPathLength =
                    compiler.getSolverState().updateMinPathLengthForPartialSummary(
                            invocationSuccessorKey,
                            composedMinPathLength,
                            invocationSuccessorContentGrew,
                            incomingEqualsExisting);
            // The successor has to be rescheduled if its min path length came back under the limit, even if
            // its content did not grow.
            invocationSuccessorCameBackUnderTheLimit =
                    previousInvocationSuccessorMinPathLength >= maxPathLengthForComposition
                    && newInvocationSuccessorMinPathLength < maxPathLengthForComposition;
        }

        // The push carries the caller level, so the work list keeps the successor at the caller's
        // level. Registering the return item afterwards ties this invocation, caller level, callee
        // and callee context together for the work list.
        if (invocationSuccessorContentGrew || invocationSuccessorCameBackUnderTheLimit) {
            updateStateToPartialSummary(normalized, invocationSuccessorKey, oldState, true);
            tryPushWorkItem(invocationSuccessorKey,
                    normalized,
                    null, callerWorkListLevel);
        }

        // Register the return item
        compiler.getWorkList().registerReturnItem(invocation,
                callerWorkListLevel,
                arTypeBeingExitedFrom,
                stateAtEntryInTypeBeingExitedFrom);

        // Notify listener
        AnalysisState<V> invocationState = compiler.getSolverState().getPartialSummary(invocationKey);
        // Both states are read again from the solver state, so listeners see the stored result
        // after the update, which for an unchanged successor is its previous state.
        AnalysisState<V> invocationSuccessorState = compiler.getSolverState().getPartialSummary(invocationSuccessorKey);

        // Every variable of the successor state that no step above recorded as caused gets an
        // identity entry; a caller variable x untouched by the call is recorded as caused by x
        // itself, so listeners receive a complete mapping.
        Map<ArType, Map<String, Map<ArType, Set<String>>>> effectToCauseMap = memoryLocationMappingAccu.getLiveMap();
        for (ArType scope : invocationSuccessorState.getMappingTypes()) {
            for (var e : invocationSuccessorState.getMappings(scope).entrySet()) {
                String varName = e.getKey();
                if (null == effectToCauseMap.getOrDefault(scope, Map.of()).get(varName)) {
                    memoryLocationMappingAccu.addMapping(scope, varName, scope, varName);
                }
            }
        }

        // Listeners receive the callee's exit node, the summary with return mappings, the states
        // at the invocation and at its successor, and the memory mapping.
        statePropagationListeners.forEach(spl ->
                spl.onExitInterPropagation(
                        arTypeBeingExitedFrom.getExitNode(),
                        invocation,
                        summaryWithReturnMappings,
                        invocationState,
                        invocationSuccessorState,
                        memoryLocationMappingAccu
                ));
    }

    /**
     * For each callee variable of the exited scope that passes the predicate, finds the caller
     * variables it maps to and assigns them the callee's values, skipping the receiver variable in
     * type analysis. When two callee variables map to the same caller variable, the later one in
     * iteration order overwrites the earlier TreeMap entry. Each pair is also recorded in the
     * memory mapping.
     */
    private TreeMap<ScopeAndName, Set<V>> mkAfterCallMappingsForArguments(AnalysisState<V> summaryToBeJoined,
                                                                          ArType arTypeBeingExitedFrom,
                                                                          ArMethodInvocation methodInvocation,
                                                                          MemoryLocationMapping memoryLocationMappingAccu,
                                                                          Predicate<String> shouldMapBackCalleeVarName) {
        TreeMap<ScopeAndName, Set<V>> result = new TreeMap<>();
        for (var m : summaryToBeJoined.getMappings(arTypeBeingExitedFrom).entrySet()) {
            String varNameInExitingScope = m.getKey();
            if (! shouldMapBackCalleeVarName.test(varNameInExitingScope)) {
                continue;
            }
            if (Objects.equals(
                        methodInvocation.getLanguage().getThisKeywordOrNull(), varNameInExitingScope)
                && compiler.getAnalysisKind() == AnalysisKind.TYPE) {
                continue;
            }
            Set<V> values = m.getValue();
            List<ScopeAndName> scopeAndNameListInCallerOrNull = mkScopeAndNameListInCaller(
                    varNameInExitingScope, arTypeBeingExitedFrom, methodInvocation);
            for (ScopeAndName scopeAndNameInCaller : scopeAndNameListInCallerOrNull) {
                result.put(scopeAndNameInCaller, values);
                memoryLocationMappingAccu.addMapping(scopeAndNameInCaller.scope(), scopeAndNameInCaller.name(),
                    arTypeBeingExitedFrom, varNameInExitingScope);
            }
        }
        return result;
    }

    /**
     * Determines the scopes and names in the caller that correspond to a variable of the called method,
     * i.e. the receiver for the `this` variable, or the argument (with its aliases) for a parameter.
     */
    private List<ScopeAndName> mkScopeAndNameListInCaller(String varNameInCalled,
                                                          ArType arTypeBeingExitedFrom,
                                                          ArMethodInvocation methodInvocation) {
        // Only methods have a receiver or parameters to map, so any other callee yields an empty
        // list. The receiver name is handled first; other names are matched against the parameter
        // list.
        if (arTypeBeingExitedFrom instanceof ArMethod arMethod) {
            String thisKeywordOrNull = methodInvocation.getLanguage().getThisKeywordOrNull();
            boolean isConstructorInvocationThisMapping =
                    methodInvocation.isConstructorInvocation() && methodInvocation.getLanguage().isScalaOrLater();
            boolean isReceiverParameterBindingSuppressed =
                    null != methodInvocation.getLanguageSpecificDataOrNull(
                            "suppressImplicitReceiverParameterBinding");
            // The receiver is mapped when the name equals the language's this keyword, the method
            // is not static or the call is a Scala-or-later constructor call, and the invocation
            // carries no language-specific data suppressing implicit receiver binding.
            if (Objects.equals(thisKeywordOrNull, varNameInCalled)
                    && (! arMethod.isStatic() || isConstructorInvocationThisMapping)
                    && ! isReceiverParameterBindingSuppressed) {
                // For a Scala-or-later constructor call the receiver is the variable that stores
                // the constructor's result.
                if (isConstructorInvocationThisMapping) {
                    ArIdentifier identifierForResultOrNull = methodInvocation.getIdentifierForResultOrNull();
                    if (null == identifierForResultOrNull) {
                        return List.of();
                    }
                    ArType scopeForResult = identifierForResultOrNull.getScopeOrNull();
                    if (null == scopeForResult) {
                        scopeForResult = methodInvocation.getContainingType();
                    }
                    return List.of(new ScopeAndName(scopeForResult, identifierForResultOrNull.getName()));
                }
                // Otherwise the receiver comes from the invocation target when it is an
                // identifier; any other target maps nowhere.
                if (methodInvocation.getTarget() instanceof ArIdentifier id) {
                    // Without a method name the target identifier itself is what is called; if its
                    // unique relevant assignment reads a member of an identifier object, that
                    // object is the receiver.
                    if (null == methodInvocation.getMethodNameOrNull()) {
                        ArAssignment assignment = id.determineUniqueRelevantAssignmentOrNull();
                        if (null != assignment) {
                            if (assignment.getRhs() instanceof ArMemberExpression mx) {
                                if (mx.getObject() instanceof ArIdentifier objectIdent) {
                                    return List.of(new ScopeAndName(
                                            mkScopeToBeUsed(objectIdent.getScopeOrNull(), methodInvocation.getContainingType()),
                                            objectIdent.getName()));
                                }
                            }
                        }
                        // The target names a non-static method: map back to `this` of the caller.
                        if (isNonStaticMethodName(id) && null != thisKeywordOrNull) {
                            return List.of(new ScopeAndName(
                                    methodInvocation.getContainingType(), thisKeywordOrNull));
                        }
                        return List.of();
                    }
                    // With a method name, the target identifier is the receiver, in its own scope
                    // or else the caller's containing type.
                    return List.of(new ScopeAndName(
                            mkScopeToBeUsed(id.getScopeOrNull(), methodInvocation.getContainingType()),
                            id.getName()));
                }
                return List.of();
            }

            // Names that are neither the receiver nor a parameter map nowhere.
            int paramIdxOrMinus1 = arMethod.getParameters().indexOf(varNameInCalled);
            if (paramIdxOrMinus1 < 0) {
                return List.of();
            }
            List<ArNode> arguments = methodInvocation.getArguments();
            // The compiler turns the parameter position into an argument position: -2 maps
            // nowhere, -1 selects the invocation's target identifier, and any other value indexes
            // the argument list.
            int argIndexOrMinus2 =
                    compiler.mkArgIdxFromParamIdxOrMinus2(
                        varNameInCalled, paramIdxOrMinus1, methodInvocation, arTypeBeingExitedFrom);
            if (-2 == argIndexOrMinus2) {
                return List.of();
            } else if (-1 == argIndexOrMinus2) {
                ArNode tgt = methodInvocation.getTarget();
                if (tgt instanceof ArIdentifier tgtIdent) {
                    // The target identifier is returned together with the aliases the project
                    // context knows for it at this invocation.
                    return compiler.getProjectContext().mkListWithSelfAndAliases(
                        new ScopeAndName(mkScopeToBeUsed(tgtIdent.getScopeOrNull(), methodInvocation.getContainingType()), tgtIdent.getName()),
                        methodInvocation);
                }
                return List.of();
            } else {
                // An index past the end of the argument list maps nowhere, and only identifier
                // arguments map, with their aliases, so a literal or compound argument yields an
                // empty list.
                if (argIndexOrMinus2 >= arguments.size()) {
                    return List.of();
                }
                ArNode argument = arguments.get(argIndexOrMinus2);
                return ((argument instanceof ArIdentifier ident)
                            ? compiler.getProjectContext().mkListWithSelfAndAliases(
                                    new ScopeAndName(mkScopeToBeUsed(ident.getScopeOrNull(), methodInvocation.getContainingType()), ident.getName()),
                                    methodInvocation)
                            : List.of());
            }
        } else {
            return List.of();
        }
    }

    /**
     * Prefers the identifier's own scope and falls back to the given type when that is null.
     */
    private static ArType mkScopeToBeUsed(ArType firstCandidateOrNull, ArType fallback) {
        return (null != firstCandidateOrNull) ? firstCandidateOrNull : fallback;
    }

    /**
     * An identifier without a scope is not treated as a method name; otherwise the type accessible
     * under its name in that scope must be a non-static ArMethod.
     */
    private static boolean isNonStaticMethodName(ArIdentifier ident) {
        ArType scope = ident.getScopeOrNull();
        if (null == scope) {
            return false;
        }
        ArType declaredType = scope.getAccessibleType(ident.getName());
        return declaredType instanceof ArMethod arMethod && ! arMethod.isStatic();
    }

    /**
     * Decides which variables of the callee are mapped back to the caller.
     * For the protocol analysis of methods (unless the language is excluded), parameters are only mapped back
     * if they are reassigned in the body; all other variables are always mapped back.
     */
    private Predicate<String> mkShouldMapBackCalleeVarNamePredicate(ArType arTypeBeingExitedFrom) {
        // For parameters p and q where only q is reassigned, the predicate rejects p and accepts q
        // and any non-parameter name such as a local; a method without parameters accepts every
        // name.
        if (AnalysisKind.PROTOCOL == compiler.getAnalysisKind()
            && arTypeBeingExitedFrom instanceof ArMethod arMethod
            && ! compiler.getProjectContext().getLanguage().isExcludedFromReassignmentAwareParameterStateMapping()) {
            List<String> params = arMethod.getParameters();
            if (params.isEmpty()) {
                return varName -> true;
            }
            Set<String> paramsEverReassignedInBody = arMethod.getParamsEverReassignedInBody();
            return varName -> (! params.contains(varName)) || paramsEverReassignedInBody.contains(varName);
        } else {
            return varName -> true;
        }
    }

    /**
     * @return true if summary content grew or the summary came back under the path length limit.
     */
    boolean updateSummaryOfCurrentType(AnalysisState<V> stateAtEntry,
                                       AnalysisState<V> summary,
                                       ArType arType,
                                       int exitMinPathLength) {

        // The summary is read under the key of type and entry state but written under the type and
        // a StartStateWithLimits that also carries call depth and file depth. summary is joined in
        // place using LIMIT_HIT_IF_HIT_IN_ALL, unlike the LIMIT_HIT_IF_HIT_IN_ANY joins elsewhere,
        // so the caller's summary object holds the joined result afterwards; it is written back
        // only when it differs from what is stored.
        int currentCallDepth = compiler.getCallSiteResolver().getCallDepth(arType);
        int currentFileDepth = compiler.getCallSiteResolver().getFileDepth(arType.getArFileOrNull());
        StartStateWithLimits<V> startStateWithLimits =
                new StartStateWithLimits<>(stateAtEntry, currentCallDepth, currentFileDepth);

        Pair<ArType, AnalysisState<V>> summaryKey = new Pair<>(arType, stateAtEntry);
        AnalysisState<V> existingSummary = compiler.getSolverState().getSummary(summaryKey, localAnalysisOnly);

        // The clone keeps the incoming summary from before the join, needed only for the
        // path-length comparison below.
        AnalysisState<V> incomingSummaryBeforeJoin = minPathLengthLimitEnabled ? summary.clone() : null;
        summary.join(
                existingSummary,
                AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ALL);

        // The comparison reads the same store that the write below uses.
        boolean summaryContentGrew = ! compiler.getSolverState().getSummary(summaryKey, localAnalysisOnly).equals(summary);
        if (summaryContentGrew) {
            compiler.getSolverState().putSummary(new Pair<>(arType, startStateWithLimits), summary,
                    compiler.getAnalysisStateCanonifier(), localAnalysisOnly);
        }

        if (! minPathLengthLimitEnabled) {
            return summaryContentGrew;
        }

        // Read before the update so a crossing can be detected: with a bound of 10, a summary
        // previously at 12 and now at 8 counts as new even though its content did not change.
        int previousSummaryMinPathLength =
                compiler.getSolverState().getMinPathLengthForSummary(summaryKey, localAnalysisOnly);

        boolean incomingEqualsExisting =
                incomingSummaryBeforeJoin.equals(existingSummary);

        int newSummaryMinPathLength =
                compiler.getSolverState().updateMinPathLengthForSummary(
                        summaryKey, localAnalysisOnly, exitMinPathLength, summaryContentGrew, incomingEqualsExisting);

        int maxPathLength = maxPathLengthForThisAnalysisKind;
        boolean summaryCameBackUnderTheLimit =
                (previousSummaryMinPathLength >= maxPathLength)
                && (newSummaryMinPathLength < maxPathLength);

        return summaryContentGrew || summaryCameBackUnderTheLimit;
    }

    /**
     * The compiler hook runs before the external listener, once per target in sorted order.
     */
    private void onInterproceduralEdge(ArInvocation invocation, ICallTarget target, AnalysisState<V> stateAtInvocation) {
        compiler.onInterproceduralEdge(invocation, target, stateAtInvocation);
        onInterproceduralEdgeListener.onInterproceduralEdge(invocation, target);
    }
    
    /**
     * Processes the targets for an invocation.
     *
     * @return true, if at least one non-isolated jump target was worked on.
     */
    private boolean workOnTargets(AnalysisState<V> stateAtInvocation, Pair<ArNode, AnalysisState<V>> workingNodeAndStateAtEntry,
                                  List<ICallTarget> unsortedTargets) {

        // The cast holds because workOnInvocation passes the work item whose node is the
        // invocation being processed.
        ArInvocation invocation = (ArInvocation) workingNodeAndStateAtEntry.first;
        AnalysisState<V> stateAtEntryInCaller = workingNodeAndStateAtEntry.second;

        boolean atLeastOneNonIsolatedJumpTargetExists = false;

        // Sorting makes the order of edges, pushes and summary applications deterministic.
        List<ICallTarget> sortedTargets = (
                unsortedTargets.stream()
                        .sorted()
                        .toList());

        for (ICallTarget target : sortedTargets) {
            onInterproceduralEdge(invocation, target, stateAtInvocation);
            // The parameter-bound target state and its memory mapping are computed at most once
            // per target, and only when the compiler's check, the listener branch or the target
            // processing asks for them. The target state starts with no limit flags, so limits hit
            // in the caller do not mark the callee.
            Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo =
                    new Memoization<>(() -> {
                        MemoryLocationMapping mapping = new MemoryLocationMapping();
                        AnalysisState<V> targetState = compiler.getStateWithParameterBindings(
                                stateAtInvocation, invocation, target, mapping);
                        // The target state starts without any analysis limits flags.
                        CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(targetState);
                        cow.setAnalysisLimitsFlags(AnalysisLimitsFlags.NO_LIMITS_HIT);
                        return Pair.of(mapping, cow.getWrapped());
                    });
            // Only callable targets approved by the compiler are worked on. workOnTarget runs for
            // every such target, but its result counts toward the return value only for
            // ArTypeCallTarget targets.
            if (target.getArType().isCallable() && compiler.checkShouldWorkOnTarget(
                    stateAtInvocation, invocation, target, mappingAndTargetStateMemo)) {
                DebugHelper.determinismCheck("working on target {} for invocation {}", target, invocation);
                calledTargets.add(target.getArType());
                atLeastOneNonIsolatedJumpTargetExists |=
                        workOnTarget(stateAtInvocation, invocation, stateAtEntryInCaller, target, mappingAndTargetStateMemo)
                        && (target instanceof ArTypeCallTarget);
            }
        }

        return atLeastOneNonIsolatedJumpTargetExists;
    }

    /**
     * Processes a callable target for an invocation by either scheduling the target (when it has no summary yet),
     * or by applying its summary if there is already one.
     *
     * @param invocation     the invocation which calls the target.
     * @param target         the called type
     */
    @SuppressWarnings("unchecked")
    private boolean workOnTarget(AnalysisState<V> stateAtInvocation, ArInvocation invocation,
                                 AnalysisState<V> stateAtEntryInCaller, ICallTarget target,
                                 Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo) {

        // An import enters its target with a fresh initial state instead of the parameter-bound
        // state.
        ArType targetArType = target.getArType();
        AnalysisState<V> stateAtEntryInCalledTarget =
                (invocation instanceof ArImport
                 ? compiler.newInitState()
                 : (AnalysisState<V>) mappingAndTargetStateMemo.get().second);
        // Listeners hear about the edge only for method targets, or for file targets when the
        // invocation carries shared-scope write-back target paths; this branch can compute the
        // memoized binding even for imports.
        if (targetArType instanceof ArMethod
                || (targetArType instanceof ArFile &&
                null != invocation.getLanguageSpecificDataOrNull(
                        "sharedScopeWritebackTargetAbsPaths"))) {
            // notify listeners about the edge invocation -> targetArType
            MemoryLocationMapping memoryLocationMapping = mappingAndTargetStateMemo.get().first;
            statePropagationListeners.forEach(spl ->
                    spl.onInvocationInterPropagation(
                            invocation,
                            targetArType,
                            stateAtInvocation,
                            stateAtEntryInCalledTarget,
                            memoryLocationMapping));
        }

        // An existing summary for this target and entry state is applied to the successors
        // immediately and counts as worked on; otherwise the entry node is scheduled, which counts
        // only when the push succeeds.
        if (hasTargetSummary(invocation, targetArType, stateAtEntryInCalledTarget)) {
            workOnTargetWithSummary(invocation, stateAtEntryInCaller, targetArType, stateAtEntryInCalledTarget);
            return true;
        } else {
            // No summary yet: schedule the entry node of the target.
            return workOnTargetWithoutSummary(invocation, stateAtEntryInCaller, targetArType, stateAtEntryInCalledTarget);
        }
    }

    /**
     * The caller level is the last polled one, the level of the invocation being processed. Return
     * mappings are removed from the copy passed on, and the return processing reads them again
     * from the summary store.
     */
    private void workOnTargetWithSummary(ArInvocation invocation, AnalysisState<V> stateAtEntryInCaller,
                                         ArType target, AnalysisState<V> stateAtEntryInCalledTarget) {
        AnalysisState<V> summaryWithReturnMappings = getSummary(invocation, target, stateAtEntryInCalledTarget);
        CopyOnWriteAnalysisState<V> functionSummary = CopyOnWriteAnalysisState.mk(summaryWithReturnMappings);
        cleanReturnMappings(target, functionSummary);
        for (ArNode s : invocation.getSuccessors()
                .stream()
                .sorted()
                .toList()) {
            updateOneInvocationSuccessorStateWhenReturningFromCall(
                    functionSummary.getWrapped(),
                    compiler.getWorkList().getLastPolledWorkListLevelOrNull(),
                    invocation, s,
                    target,
                    stateAtEntryInCalledTarget);
        }
    }

    /**
     * Processes a target which does not have a summary yet by pushing its entry node with the given entry state
     * onto the work list, unless that entry state is already known.
     *
     * @return false if the entry state was already known, otherwise the result of pushing the work item.
     */
    boolean workOnTargetWithoutSummary(ArInvocation invocation, AnalysisState<V> stateAtEntryInCaller, ArType target,
                                       AnalysisState<V> stateAtEntryInTarget) {
        // For imports the key uses a fresh initial state, and workOnTarget also sets the entry
        // state to a fresh initial state for imports. An equal stored entry state means this
        // context of the target is already known, so nothing is stored or pushed.
        Pair<ArNode, AnalysisState<V>> methodInitialKey =
                new Pair<>(target.getEntryNode(),
                        invocation instanceof ArImport ? compiler.newInitState() : stateAtEntryInTarget);
        AnalysisState<V> normalized = compiler.normalizeStateForPartialSummary(
                stateAtEntryInTarget, target.getEntryNode());
        AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(methodInitialKey);
        if (normalized.equals(oldState)) {
            return false;
        }
        if (minPathLengthLimitEnabled) {
            // The path length restarts at 0 at the entry of the called target.
            compiler.getSolverState().updateMinPathLengthForPartialSummary(
                    methodInitialKey, 0, true, false);
        }
        updateStateToPartialSummary(normalized, methodInitialKey, oldState, true);
        solverDebugLogger.logInvocation();
        // The invocation pair lets the work list link the callee context to its caller for the
        // later return.
        return tryPushWorkItem(methodInitialKey, normalized, new Pair<>(invocation, stateAtEntryInCaller), null);
    }

    /**
     * Non-callable targets never have a summary; imports look up the summary stored under a fresh
     * initial state.
     */
    private boolean hasTargetSummary(ArInvocation invocation, ArType target, AnalysisState<V> stateAtEntryInTarget) {
        if (!target.isCallable()) {
            return false;
        }
        Pair<ArType, AnalysisState<V>> targetMethodAndStateAtEntry =
                new Pair<>(target,
                        invocation instanceof ArImport ? compiler.newInitState() : stateAtEntryInTarget);
        return compiler.getSolverState().hasSummary(targetMethodAndStateAtEntry, localAnalysisOnly);
    }

    /**
     * Joins the caller state into the summary with LIMIT_HIT_IF_HIT_IN_ANY; for imports this adds
     * the caller's mappings that the shared import summary lacks.
     */
    private void addMissingMappingsFromCallerState(AnalysisState<V> functionSummary, AnalysisState<V> callerState) {
        functionSummary.join(
                callerState,
                AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY);
    }


    /**
     * Imports share one summary per target under a fresh initial state, into which the entry state
     * is then joined; other calls read the summary for their exact entry state. The compiler can
     * adapt the copy before it is returned.
     */
    private AnalysisState<V> getSummary(ArInvocation invocation, ArType targetMethod, AnalysisState<V> stateAtEntryInTarget) {
        CopyOnWriteAnalysisState<V> functionSummaryCow;
        if (invocation instanceof ArImport) {
            Pair<ArType, AnalysisState<V>> importSummaryKey =
                    new Pair<>(targetMethod, compiler.newInitState());
            functionSummaryCow = CopyOnWriteAnalysisState.mk(
                    compiler.getSolverState().getSummary(importSummaryKey, localAnalysisOnly));
            addMissingMappingsFromCallerState(functionSummaryCow, stateAtEntryInTarget);
        } else {
            functionSummaryCow = CopyOnWriteAnalysisState.mk(
                    compiler.getSolverState().getSummary(new Pair<>(targetMethod, stateAtEntryInTarget), localAnalysisOnly));
        }
        compiler.onBeforeSummaryJoin(functionSummaryCow, invocation, targetMethod);
        return functionSummaryCow.getWrapped();
    }

    /**
     * Uses the same keys as getSummary, so the length belongs to the summary that is applied.
     */
    private int getSummaryMinPathLength(ArInvocation invocation,
                                        ArType targetMethod,
                                        AnalysisState<V> stateAtEntryInTarget) {
        if (invocation instanceof ArImport) {
            Pair<ArType, AnalysisState<V>> importSummaryKey =
                    new Pair<>(targetMethod, compiler.newInitState());
            return compiler.getSolverState().getMinPathLengthForSummary(importSummaryKey, localAnalysisOnly);
        } else {
            return compiler.getSolverState()
                            .getMinPathLengthForSummary(new Pair<>(targetMethod, stateAtEntryInTarget), localAnalysisOnly);
        }
    }

    /**
     * For a caller at length 4 and a callee summary of length 6, the successor gets 4 + 6 + 1 =
     * 11; very large sums saturate at Integer.MAX_VALUE.
     */
    int composeMinPathLengthAcrossCall(Pair<ArNode, AnalysisState<V>> invocationKey,
                                       ArInvocation invocation,
                                       ArType arTypeBeingExitedFrom,
                                       AnalysisState<V> stateAtEntryInTypeBeingExitedFrom) {
        int callerMinPathLengthAtInvocationSite =
                compiler.getSolverState().getMinPathLengthForPartialSummary(invocationKey);
        int summaryMinPathLength =
                getSummaryMinPathLength(invocation, arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom);

        // Saturating addition; -1 (unknown) yields infinity. We add 1 for the edge back to the invocation
        // successor.
        return (((callerMinPathLengthAtInvocationSite == SolverState.NO_MIN_PATH_LENGTH) || (summaryMinPathLength == SolverState.NO_MIN_PATH_LENGTH))
                ? Integer.MAX_VALUE
                : addSaturating(addSaturating(callerMinPathLengthAtInvocationSite, summaryMinPathLength), 1));
    }

    /**
     * Lazy imports are always dropped. If any target isolates parameters, all other targets are
     * kept; otherwise a target stays when its CFG is non-trivial and it is not similar to an
     * external type, when it is a start type, or when external targets are enabled and it is
     * external or similar to one. Resolution errors are logged and give an empty list, so the
     * invocation behaves as if it had no targets.
     */
    private List<ICallTarget> getUnSortedTargets(AnalysisState<V> state, ArInvocation invocation, CachingCallSiteResolver<V> cachingCallSiteResolver) {
        try {

            Set<ICallTarget> tgts = cachingCallSiteResolver.getTargets(invocation, state);
            boolean someTargetIsIsolating = tgts.stream()
                    .anyMatch(MethodCallTargetIsolatingParametersFromArguments.class::isInstance);
            Stream<ICallTarget> targetsStream =
                    tgts.stream()
                    // Lazy imports are not followed
                    .filter(ct -> ! (ct.getArType() instanceof ArLazyImport))
                    .filter(ct ->
                            someTargetIsIsolating ||
                                (    (    ! ct.getArType().hasTrivialCfg()
                                          && ! ct.isSimilarToExternalType()
                                     )
                                 || startTypeIds.contains(ct.getArType().getId())
                                 || (    addExternalTargetsToCallGraph
                                     && (    (ct.getArType() instanceof ArExternalType)
                                          || ct.isSimilarToExternalType()
                                        )
                                    )
                                )
                            );
            // For a local analysis, only targets in the file of the invocation are kept:
            if (localAnalysisOnly
                && !(invocation instanceof ArSyntheticInvocation) ) {
                // Local runs keep only targets whose file has the invocation's file id, dropping
                // targets without a file; synthetic invocations and invocations without a file are
                // not filtered.
                ArFile curArFile = invocation.getArFileOrNull();
                if (!(null == curArFile)) {
                    int curArFileId = curArFile.getId();
                    targetsStream = targetsStream.filter(ct -> {
                        ArFile tgtArFile = ct.getArType().getArFileOrNull();
                        return !(null == tgtArFile) && (curArFileId == tgtArFile.getId());
                    });
                }
            }
            return targetsStream
                    .toList();
        } catch (IllegalStateException e) {
            log.error(
                    "IllegalStateException: Call-site resolution failed for {}: {}", invocation.toCode(),
                    e.getMessage());
        } catch (Exception e) {
            // Suppressible failures log only their message as a warning; all others log the stack
            // trace at error level.
            if (e instanceof ISuppressibleException ex) {
                log.warn("Call-site resolution failed for {}: {}", invocation.toCode(),
                        ex.getMessage());
            } else {
                log.error("Call-site resolution failed for {}",
                        invocation.toCode(), e);
            }
        }
        return List.of();
    }
    /**
     * Removes temporary variables that are dead after the statement and rewrites values that refer
     * to dead temporaries. The loops walk snapshots of the input state's scopes and entries while
     * all changes go through the copy-on-write wrapper. With a compiler for causality, rewrites
     * are also reported to it, even for variables that are about to be removed.
     */
    private AnalysisState<V> mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(
            AnalysisState<V> inputState, ArNode arStmt, AnalysisCompiler<V> compilerForCausalityOrNull) {
        CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(inputState);
        for (ArType scope : new ArrayList<>(inputState.getMappingTypes())) {
            for (Map.Entry<String, Set<V>> e : new ArrayList<>(inputState.getMappings(scope).entrySet())) {
                String varName = e.getKey();

                // Temporary variables (except startup helper method variables) that are dead after the statement
                // are removed.
                boolean varWillBeDead =
                        ! ScopeUtils.isStartupHelperMethodVariable(arStmt.getArFileOrNull(), varName)
                        && DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt(varName, arStmt);
                // Values referring to dead variables are replaced if the variable stays alive, or if the causality
                // has to be fixed.
                boolean haveToReplaceOriginalByNewInValues = (! varWillBeDead) || (null != compilerForCausalityOrNull);
                // Values are rewritten when the variable survives or when causality must be told;
                // a dead variable without a causality compiler is simply removed.
                if (haveToReplaceOriginalByNewInValues) {
                    Set<V> values = e.getValue();
                    Map<V, V> originalToNewValues = new HashMap<>();
                    for (V originalValue : values) {
                        V newValue = compiler.mkValueWOReferencesToDeadVariables(
                                originalValue, valueVarName ->
                                    DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt(
                                            valueVarName, arStmt));
                        // Reference comparison: only values for which a different object was
                        // returned count as changed.
                        if (originalValue != newValue) {
                            originalToNewValues.put(originalValue, newValue);
                        }
                    }
                    if (! originalToNewValues.isEmpty()) {
                        // The rewritten values replace the old ones, and unchanged values of the
                        // same variable stay as they were.
                        if (! varWillBeDead) {
                            HashSet<V> mappings = new HashSet<>(cow.getMappings(scope, varName));
                            mappings.removeAll(originalToNewValues.keySet());
                            mappings.addAll(originalToNewValues.values());
                            // Clear mappings, and re-add from set.
                            cow.removeMappings(scope, varName);
                            cow.addMappings(scope, varName, mappings);
                        }
                        if (null != compilerForCausalityOrNull) {
                            compilerForCausalityOrNull.fixCausesSinksAndSourcesInCausality(
                                    scope, varName, originalToNewValues);
                        }
                    }
                }
                // clearStateOnValueRemove runs while the variable's mappings still exist; they are
                // removed right after.
                if (varWillBeDead) {
                    compiler.clearStateOnValueRemove(cow, scope, varName);
                    cow.removeMappings(scope, varName);
                }
            }
        }
        return cow.getWrapped();
    }
}
