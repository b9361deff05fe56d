package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

/**
 * Builds a dependency's graph in memory; a graph that failed to load is not ready.
 */
public interface GraphGenerator<T extends Node> {

    /**
     * GraphMerger tries one load on a graph that is not ready before merging it.
     */
    Graph<T> getPreLoaded(Dependency dependency);
}
