/*
 * Abstract directed graph over Node subtypes, with create() returning a MultiMapGraph. Subclasses
 * supply edge and node storage, while this class keeps the metadata and a set of unknown nodes
 * that subclasses may also clear. addEdgeToUnknownNode registers its target in that set and then
 * adds an ordinary edge. containsEdge is worked out from getIncomingNeighbors of the edge's
 * target.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public abstract class Graph<T extends Node> {

    private GraphMetadata metadata;
    /**
     * getUnknownNodes returns this set itself, so changes made by callers show up here.
     */
    protected Set<UnknownNode<T>> unknownNodes = new HashSet<>();

    public static <T extends Node> Graph<T> create() {
        return new MultiMapGraph<>();
    }

    public abstract void addEdge(T vertex, T neighbor);

    public abstract void addEdge(T vertex, T neighbor, Attribute value);

    public abstract void removeEdge(T vertex, T dep);

    public abstract Set<Edge<T>> getReversedEdges();

    public abstract Stream<Edge<T>> getEdgesStream();

    public abstract Set<T> getIncomingNeighbors(T vertex);

    public abstract boolean contains(T vertex);

    /**
     * Graphs are ready unless a subclass overrides this.
     */
    public boolean isReady() {
        return true;
    }

    public void load() {
        // default noop, overriding implementations can load data
    }

    public void reindex() {
        // default noop, overriding implementations can rebuild indices
    }

    public void addEdgeToUnknownNode(T source, T target) {
        unknownNodes.add(new UnknownNode<>(target));
        addEdge(source, target);
    }

    public Set<UnknownNode<T>> getUnknownNodes() {
        return unknownNodes;
    }

    /**
     * Only drops the unknown marker; any edges to that node stay in the graph.
     */
    public void removeVirtualNode(UnknownNode<T> unknownNode) {
        unknownNodes.remove(unknownNode);
    }

    public GraphMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(GraphMetadata graphMetadata) {
        this.metadata = graphMetadata;
    }

    public abstract Collection<T> getNodes();

    public abstract void addNode(T vertex);

    public abstract void addNodes(Collection<T> vertices);

    public abstract Attribute getEdgeAttribute(T vertex, T neighbor);

    public abstract void clear();

    /**
     * An edge from vertex to neighbor exists when vertex is among neighbor's incoming neighbors.
     */
    public boolean containsEdge(T vertex, T neighbor) {
        return this.getIncomingNeighbors(neighbor).contains(vertex);
    }

    public abstract void addEdges(Set<Edge<T>> edges);
}
