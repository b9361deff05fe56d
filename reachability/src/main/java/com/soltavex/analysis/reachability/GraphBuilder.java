package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

/**
 * Loads a dependency's elements and their edges into a graph.
 */
public interface GraphBuilder<T extends Node> {

    /**
     * Adds to the given graph in place; reading may fail or be interrupted.
     */
    void loadInto(Graph<T> graph, Dependency dep) throws InterruptedException, IOException;
}
