/*
 * Base for reachability analyses: subclasses build an analysis graph through the init overloads
 * and answer which sources reach which targets. Graph merging is delegated to a replaceable
 * GraphMerger, and an optional GraphModifier can rewrite each input graph before it is merged.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.Collection;
import java.util.Set;

import lombok.Setter;

public abstract class ReachabilityAnalyser<T extends Node> {

    @Setter
    protected GraphMerger<T> graphMerger = new GraphMerger<>();

    @Setter
    protected GraphModifier<T> graphModifier;

    @Setter
    protected boolean stopOnFirstReaching = false;

    public abstract void init(Collection<Graph<T>> graphs, Collection<T> targets);

    public abstract void init(Collection<Graph<T>> graphs, Collection<T> targets, NodeMatcher<T> sourceNodeMatcher);

    public abstract void init(Graph<T> mergedGraph, Collection<T> targets, NodeMatcher<T> sourceNodeMatcher);

    public abstract void release();

    public com.soltavex.analysis.reachability.graph.Graph<T> newMergedGraph() {
        return graphMerger.newMergedGraph();
    }

    /**
     * Runs the modifier's reflection step on the input graph before merging; GraphMerger.add loads
     * an unready graph and skips it with an error log, and the caller is not told because the
     * result is dropped.
     */
    public void mergeIn(com.soltavex.analysis.reachability.graph.Graph<T> merged, com.soltavex.analysis.reachability.graph.Graph<T> graph) {
        if (graphModifier != null) {
            graphModifier.reflection(graph);
        }
        graphMerger.add(merged, graph);
    }

    public abstract com.soltavex.analysis.reachability.graph.Graph<T> getAnalysisGraph();

    public abstract ReachabilityResult<T> getReaching(Set<T> sources, Set<T> targets) throws InterruptedException;

    /**
     * Set.of rejects null, so a null source or target throws NullPointerException.
     */
    public ReachabilityResult<T> getReaching(T source, T target) throws InterruptedException {
        return getReaching(Set.of(source), Set.of(target));
    }
}
