package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.SolverState;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of a solver run: the values of identifier nodes over all contexts, the values of the
 * start types' parameters, and the summaries of the types reached. Analyses extend it with the
 * queries they answer.
 */
public class AnalysisSolution<V extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final List<ArType> startTypes;
    protected Map<ArNode, Set<V>> nodeValues = new HashMap<>();
    protected Map<ArType, Map<DataInstance, Set<V>>> paramValues = new HashMap<>();
    protected Map<ArType, Set<AnalysisState<V>>> summaries = new HashMap<>();

    public AnalysisSolution(List<ArType> startTypes) {
        // Copied, so later changes to the caller's list do not show; a null element throws.
        this.startTypes = List.copyOf(startTypes);
    }

    public void addValues(ArNode node, Set<V> values) {
        // Values accumulate over calls, so a node seen in several contexts keeps the union of its
        // values.
        nodeValues.computeIfAbsent(node, x -> new HashSet<>()).addAll(values);
    }

    public void addParamValues(ArType type, DataInstance param, Set<V> values) {
        paramValues.computeIfAbsent(type, x -> new HashMap<>()).computeIfAbsent(param, x -> new HashSet<>()).addAll(values);
    }

    /**
     * Takes over the summaries; must run before the solver state is cleared.
     */
    public void fillFrom(SolverState<V> solverState) {
        // Adds to the summaries already held, so repeated calls merge.
        solverState.getSummaries().forEach((type, states) ->
                summaries.computeIfAbsent(type, x -> new HashSet<>()).addAll(states));
    }

    /**
     * Makes the solution unmodifiable.
     */
    public void consolidate() {
        // The inner sets are frozen before the maps that hold them; a null value throws. Call this
        // once: a second call throws, since the maps are then unmodifiable.
        nodeValues.replaceAll((node, values) -> Set.copyOf(values));
        nodeValues = Collections.unmodifiableMap(nodeValues);
        paramValues.replaceAll((type, params) -> {
            params.replaceAll((param, values) -> Set.copyOf(values));
            return Collections.unmodifiableMap(params);
        });
        paramValues = Collections.unmodifiableMap(paramValues);
        summaries.replaceAll((type, states) -> Set.copyOf(states));
        summaries = Collections.unmodifiableMap(summaries);
    }
}
