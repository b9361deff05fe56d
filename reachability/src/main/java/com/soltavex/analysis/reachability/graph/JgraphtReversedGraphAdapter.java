/*
 * Presents a Graph to jgrapht algorithms as a directed, unweighted, unmodifiable graph with every
 * edge turned around, answering each query from the wrapped graph at call time. Each edge is a new
 * ReversedEdge that carries its own ends and is compared by value, so edges built by separate
 * calls are equal. Outgoing edges come from the graph's incoming-neighbour lookup, while incoming
 * edges and edgeSet scan every edge of the graph. Every mutator throws
 * UnsupportedOperationException.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jgrapht.GraphType;
import org.jgrapht.graph.AbstractGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultGraphType;

/**
 * A read-only, reversed jgrapht view of a {@link Graph}: each edge u -> v of the graph is seen as
 * v -> u. Outgoing edges come from the graph's incoming neighbours, so shortest paths run from a
 * target back to its sources. It keeps no state besides the graph, so threads may share it.
 */
public class JgraphtReversedGraphAdapter<T extends Node> extends AbstractGraph<T, DefaultEdge> {

    private final Graph<T> graph;

    public JgraphtReversedGraphAdapter(Graph<T> graph) {
        this.graph = graph;
    }

    @Override
    public Set<DefaultEdge> getAllEdges(T sourceVertex, T targetVertex) {
        // A pair has at most one edge, because the view allows no multiple edges.
        DefaultEdge edge = getEdge(sourceVertex, targetVertex);
        return edge == null ? Collections.emptySet() : Set.of(edge);
    }

    @Override
    public DefaultEdge getEdge(T sourceVertex, T targetVertex) {
        // A view edge u -> v exists exactly when the graph has v -> u. Example: with graph edge a
        // -> b, getEdge(b, a) returns an edge and getEdge(a, b) returns null.
        return graph.containsEdge(targetVertex, sourceVertex) ? new ReversedEdge<>(sourceVertex, targetVertex) : null;
    }

    @Override
    public Supplier<T> getVertexSupplier() {
        // No suppliers are given, since the view never creates vertices or edges.
        return null;
    }

    @Override
    public Supplier<DefaultEdge> getEdgeSupplier() {
        return null;
    }

    @Override
    public DefaultEdge addEdge(T sourceVertex, T targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addEdge(T sourceVertex, T targetVertex, DefaultEdge e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T addVertex() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addVertex(T v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsEdge(DefaultEdge e) {
        // Only edges of this view count, and only while the graph still holds the matching
        // unreversed edge.
        return e instanceof ReversedEdge<?> && getEdge(getEdgeSource(e), getEdgeTarget(e)) != null;
    }

    @Override
    public boolean containsVertex(T v) {
        return graph.contains(v);
    }

    @Override
    public Set<DefaultEdge> edgeSet() {
        // Each graph edge s -> t reappears as t -> s; equal edges collapse in the set.
        return graph.getEdgesStream()
                .map(edge -> (DefaultEdge) new ReversedEdge<>(edge.getTarget(), edge.getSource()))
                .collect(Collectors.toSet());
    }

    @Override
    public int degreeOf(T vertex) {
        return inDegreeOf(vertex) + outDegreeOf(vertex);
    }

    @Override
    public Set<DefaultEdge> edgesOf(T vertex) {
        // A self-loop v -> v appears in both halves but is kept once here, because equal
        // ReversedEdges collapse; degreeOf still counts it twice.
        Set<DefaultEdge> edges = incomingEdgesOf(vertex);
        edges.addAll(outgoingEdgesOf(vertex));
        return edges;
    }

    @Override
    public int inDegreeOf(T vertex) {
        return incomingEdgesOf(vertex).size();
    }

    /**
     * The graph's outgoing edges of the vertex, reversed; found by a scan over all edges.
     */
    @Override
    public Set<DefaultEdge> incomingEdgesOf(T vertex) {
        return graph.getEdgesStream()
                .filter(edge -> edge.getSource().equals(vertex))
                .map(edge -> (DefaultEdge) new ReversedEdge<>(edge.getTarget(), vertex))
                .collect(Collectors.toSet());
    }

    @Override
    public int outDegreeOf(T vertex) {
        return graph.getIncomingNeighbors(vertex).size();
    }

    @Override
    public Set<DefaultEdge> outgoingEdgesOf(T vertex) {
        return graph.getIncomingNeighbors(vertex).stream()
                .map(neighbor -> (DefaultEdge) new ReversedEdge<>(vertex, neighbor))
                .collect(Collectors.toSet());
    }

    @Override
    public DefaultEdge removeEdge(T sourceVertex, T targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeEdge(DefaultEdge e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeVertex(T v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<T> vertexSet() {
        // Returns an unmodifiable copy, so later changes to the graph do not show in a set already
        // handed out.
        return Set.copyOf(graph.getNodes());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getEdgeSource(DefaultEdge e) {
        // Only edges made by this view are accepted; any other DefaultEdge fails the cast with
        // ClassCastException.
        return ((ReversedEdge<T>) e).source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getEdgeTarget(DefaultEdge e) {
        return ((ReversedEdge<T>) e).target;
    }

    @Override
    public GraphType getType() {
        // Built anew on each call: directed, self-loops allowed, no multiple edges, unweighted and
        // not modifiable.
        return new DefaultGraphType.Builder().directed().allowSelfLoops(true).allowMultipleEdges(false)
                .weighted(false).modifiable(false).build();
    }

    @Override
    public double getEdgeWeight(DefaultEdge e) {
        // Every edge weighs jgrapht's default of 1.0, so shortest paths count hops.
        return DEFAULT_EDGE_WEIGHT;
    }

    @Override
    public void setEdgeWeight(DefaultEdge e, double weight) {
        throw new UnsupportedOperationException();
    }

    /**
     * DefaultEdge keeps its ends to itself, so the view's edges carry their own.
     */
    private static final class ReversedEdge<T> extends DefaultEdge {
        private final T source;
        private final T target;

        private ReversedEdge(T source, T target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use both ends, which edgeSet, edgesOf and containsEdge rely on to
            // match edges made by separate calls.
            return o instanceof ReversedEdge<?> other && source.equals(other.source) && target.equals(other.target);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, target);
        }
    }
}
