package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;

import java.io.Serializable;
import java.util.Set;

/**
 * Gives the values of a node, such as an identifier, in a state; they are recorded in the
 * solution.
 */
public interface IMappingsResolver<V extends Serializable> {
    /**
     * The state is passed because a node's values can differ from one state to another.
     */
    Set<V> resolve(ArNode node, AnalysisState<V> state);
}
