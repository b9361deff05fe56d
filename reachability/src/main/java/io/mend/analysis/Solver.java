package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Computes an analysis solution from start types and their start states.
 */
public interface Solver<V extends Serializable> {
    int getStepCount();

    /**
     * The solution as far as it has been computed.
     */
    AnalysisSolution<V> getLiveAnalysisSolution();

    AnalysisSolution<V> solve(List<EntryPointInfo> entryPointInfos);

    AnalysisSolution<V> solve(List<EntryPointInfo> entryPointInfos, Map<ArType, AnalysisState<V>> initStates);

    /**
     * Starts from the given start state of each type directly; no entry point list is taken,
     * unlike the other two overloads.
     */
    AnalysisSolution<V> solve(Map<ArType, AnalysisState<V>> startStates);
}
