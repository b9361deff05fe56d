package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;

/**
 * Adds the edges that plain references miss.
 */
public interface GraphModifier<T extends Node> {

    /**
     * Runs on each graph before it is merged.
     */
    void reflection(Graph<T> graph);

    /**
     * Runs once on the merged graph, after unknown nodes are resolved.
     */
    void dependencyInjection(Graph<T> graph);
}
