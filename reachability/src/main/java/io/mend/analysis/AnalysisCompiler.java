package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.analysis.solver.impl.StatePropagationListener;
import io.mend.analysis.solver.impl.WorkList;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.StartupHelperMethodUtil;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

/**
 * The analysis-specific part of a solver run: it compiles AR nodes into state transformers, makes
 * the entry states of call targets, and holds the work list and solver state of the run. The hooks
 * that not every analysis needs have plain defaults.
 */
public abstract class AnalysisCompiler<V extends Serializable> {

    /**
     * The values of an invocation's receiver (or null) and of its explicit arguments, each with
     * the argument's node.
     */
    public record ArgumentValues<V>(Pair<Set<V>, ArNode> instanceValuesOrNull,
                                    List<Pair<Set<V>, ArNode>> explicitArgumentsValues) {
    }

    public abstract IProjectContext getProjectContext();

    public abstract AnalysisKind getAnalysisKind();

    /**
     * The start state of the start type of the given entry points.
     */
    public abstract AnalysisState<V> newInitState(Set<EntryPointInfo> entryPoints);

    /**
     * An empty state that is not bottom; equal on every call.
     */
    public abstract AnalysisState<V> newInitState();

    public abstract ICallSiteResolver<V> getCallSiteResolver();

    public abstract WorkList<V> getWorkList();

    public abstract SolverState<V> getSolverState();

    public abstract UnsynchronizedAnalysisStateCanonifier getAnalysisStateCanonifier();

    public abstract ITypeAnalysisSolution getTypeAnalysisSolution();

    public abstract IMappingsResolver<V> getMappingsResolver();

    /**
     * The effect of the node on a state, in the context of the entry state of its type.
     */
    public abstract Transformer<AnalysisState<V>> compile(ArNode node, AnalysisState<V> stateAtEntry,
                                                          ICallSiteResolver<V> callSiteResolver);

    /**
     * Called for each target the solver works on; the type analysis records the call graph edge.
     */
    public abstract void onInterproceduralEdge(ArInvocation invocation, ICallTarget target,
                                               AnalysisState<V> stateAtInvocation);

    /**
     * The entry state of the target: the caller's state with the arguments bound to the target's
     * parameters; the causes of the bound locations are added to mappingAccu.
     */
    public abstract AnalysisState<V> getStateWithParameterBindings(AnalysisState<V> stateAtInvocation,
                                                                   ArInvocation invocation, ICallTarget target,
                                                                   MemoryLocationMapping mappingAccu);

    /**
     * The index of the argument bound to the parameter: -1 for the invocation's target (the
     * receiver), -2 if no argument is bound.
     */
    public abstract int mkArgIdxFromParamIdxOrMinus2(String paramName, int paramIdx,
                                                     ArMethodInvocation invocation, ArType calledType);

    /**
     * No listeners by default.
     */
    public List<StatePropagationListener<V>> getStatePropagationListeners() {
        return List.of();
    }

    /**
     * The natural order of ArType by default; an analysis may order types otherwise.
     */
    public Comparator<ArType> getArTypeComparator() {
        return Comparator.naturalOrder();
    }

    /**
     * The initial states are ignored by default.
     */
    public void setInitialState(SortedMap<ArType, AnalysisState<V>> initStates) {
    }

    public AnalysisSolution<V> mkNewSolution(List<ArType> startTypes) {
        return new AnalysisSolution<>(startTypes);
    }

    /**
     * True once the step limit of this kind of analysis is reached; a limit of 0 or less means
     * none.
     */
    public boolean maxStepCountReached(int stepCount) {
        var limits = getProjectContext().getHeuristicLimits();
        // The switch has no default, so a new AnalysisKind does not compile until it has a limit
        // here.
        int maxSteps = switch (getAnalysisKind()) {
            case TYPE -> limits.getMaxTypeAnalysisSteps();
            case MEMORY -> limits.getMaxMemoryAnalysisSteps();
            case PROTOCOL -> limits.getMaxProtocolAnalysisSteps();
        };
        // Example: a limit of 1000 is reached at step 1000; a limit of 0 never stops the run.
        return maxSteps > 0 && stepCount >= maxSteps;
    }

    public AnalysisState<V> mkPartOfStateToBeUsedForInvocation(ArInvocation invocation, AnalysisState<V> nodeState,
                                                               AnalysisState<V> transformedState) {
        // By default the invocation sees the whole transformed state.
        return transformedState;
    }

    /**
     * Null when the successor is reached through the return from an entered call target instead.
     */
    public AnalysisState<V> mkPartOfStateToBeUsedForIntraproceduralSuccessorOrNull(AnalysisState<V> transformedState,
                                                                                   boolean nonIsolatedJumpTargetExists) {
        return nonIsolatedJumpTargetExists ? null : transformedState;
    }

    public AnalysisState<V> computeStateForTestNodeSuccessor(ArTest test, AnalysisState<V> stateAtEntry,
                                                             AnalysisState<V> nodeState,
                                                             AnalysisState<V> stateForSuccessors, ArNode successor,
                                                             Set<ArNode.SuccessorType> successorTypes) {
        // By default every successor of a test gets the same state, so the condition narrows
        // nothing.
        return stateForSuccessors;
    }

    public void logAfterSolving() {
    }

    public IWidening<V> getWidening() {
        // The default widening returns null for every type.
        return (type, startStateWithLimits) -> null;
    }

    public void onNodeTransformed(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> before,
                                  AnalysisState<V> after, long solverStep) {
    }

    /**
     * Creates the startup helper method through which each start type is entered; start types
     * that need none are left out.
     */
    public Map<ArType, ArStartupHelperMethod> mkEntryPointToStartupHelperMethodsMap(Set<ArType> startTypes) {
        StartupHelperMethodUtil startupHelperMethodUtil = new StartupHelperMethodUtil();
        Map<ArType, ArStartupHelperMethod> result = new HashMap<>();
        for (ArType startType : startTypes) {
            ArStartupHelperMethod helperOrNull = startupHelperMethodUtil.createStartupHelperMethodOrNull(startType);
            // A start type for which no helper is created has no entry in the map.
            if (null != helperOrNull) {
                result.put(startType, helperOrNull);
            }
        }
        return result;
    }

    public AnalysisState<V> normalizeStateForPartialSummary(AnalysisState<V> state, ArNode node) {
        return state;
    }

    public void cleanActiveLazy(AnalysisState<V> state) {
    }

    /**
     * A new modifiable state: the end state without the scopes nested strictly inside the type.
     */
    public AnalysisState<V> cleanStateToCreateSummary(ArType type, AnalysisState<V> stateAtEntry,
                                                      AnalysisState<V> endState) {
        // Cloned, so the end state itself is left as it is.
        AnalysisState<V> summary = endState.clone();
        // A copy is iterated because removeMappings changes the set of mapping types being walked.
        for (ArType scope : new ArrayList<>(summary.getMappingTypes())) {
            // The type's own scope and the scopes around it stay; only the ones nested strictly
            // inside are removed.
            if (ArUtils.hasStrictlyEnclosingType(scope, type)) {
                summary.removeMappings(scope);
            }
        }
        return summary;
    }

    public void onBeforeSummaryJoin(AnalysisState<V> summary, ArInvocation invocation, ArType calledType) {
    }

    public IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(ArInvocation invocation,
                                                                             ArType calledType) {
        // Every analysis isolates calls as the call graph of the type analysis decides.
        return getTypeAnalysisSolution().getCallGraph()
                .mkEntryStateProcessorForIsolatingCallsOrNull(invocation, calledType);
    }

    public boolean checkShouldUseReturnMappings(ArInvocation invocation) {
        return false;
    }

    public String mkReturnMappingsSourceVarNameOrDefault(ArInvocation invocation) {
        // The same name for every invocation by default.
        return "_ws_tmp_var_:ret";
    }

    public boolean checkShouldReflectPredicateCondition(ArInvocation invocation) {
        // Delegates to the call graph of the type analysis, as for isolating calls.
        return getTypeAnalysisSolution().getCallGraph().shouldReflectPredicateCondition(invocation);
    }

    public Set<V> mkReflectedConditionValuesOrEmpty(ArInvocation invocation, ArType calledType,
                                                    AnalysisState<V> stateAtEntryInCalled, String resultVarName) {
        // No reflected values by default.
        return Set.of();
    }

    public boolean hasTypeAnalysisMappingTypeStrictlyInside(ArType exitedType, ArNode invocationSuccessor) {
        return false;
    }

    public boolean checkShouldWorkOnTarget(AnalysisState<V> stateAtInvocation, ArInvocation invocation,
                                           ICallTarget target,
                                           Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> memo) {
        // By default every target is worked on and the memo is not used.
        return true;
    }

    /**
     * Returns the same instance when the value refers to no dead variable.
     */
    public V mkValueWOReferencesToDeadVariables(V value, Predicate<String> isDeadVariable) {
        return value;
    }

    /**
     * Does nothing by default.
     */
    public void fixCausesSinksAndSourcesInCausality(ArType scope, String varName, Map<V, V> originalToNew) {
    }

    public void clearStateOnValueRemove(AnalysisState<V> state, ArType scope, String varName) {
    }
}
