package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;

/**
 * Receives callbacks for every state propagation step of the solver. Each is called after the
 * propagation, so the states passed in are the ones that were already propagated and the result
 * state reflects it.
 */
public interface StatePropagationListener<V extends Serializable> {
    /**
     * Called after each intra-procedural propagation of a state to a statement.
     */
    void onIntraPropagation(ArNode fromNode, ArNode toNode, AnalysisState<V> stateBefore, AnalysisState<V> stateAfter);
    /**
     * Called after each inter-procedural propagation of a state from caller to callee.
     */
    void onInvocationInterPropagation(ArInvocation invocation, ArType calleeType, AnalysisState<V> callerState, AnalysisState<V> calleeEntryState, MemoryLocationMapping locationMapping);
    /**
     * Called after each inter-procedural propagation of a state from callee to caller.
     */
    void onExitInterPropagation(ArExitNode exitNode, ArInvocation invocation, AnalysisState<V> calleeExitState, AnalysisState<V> callerState, AnalysisState<V> resultState, MemoryLocationMapping locationMapping);
}
