package com.soltavex.analysis.reachability.graph;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// Nodes with the same value could have any number of attributes different by key, require all atts in order to match
public class MultiMapGraph<T extends Node> extends Graph<T> {

    // target, source
    Multimap<T, T> reversedEdges = HashMultimap.create();
    // source, target -> attribute
    Map<T, Map<T, Attribute>> edgesToAttribute = new HashMap<>();
    // node -> multiple nodes with the same value but different attributes
    Map<T, List<T>> nodes = new HashMap<>();

    public void addEdge(T vertex, T neighbor) {
        addEdge(vertex, neighbor, null);
    }

    public void addEdge(T vertex, T neighbor, Attribute attribute) {
        // Note that both the vertex and the neighbor need to be added as canonical
        T canonicalSource = canonical(vertex);
        T canonicalTarget = canonical(neighbor);
        // Edges are keyed target first, so getIncomingNeighbors is a single lookup; a HashMultimap
        // drops a repeated source/target pair.
        reversedEdges.put(canonicalTarget, canonicalSource);

        // A null attribute leaves any attribute stored earlier for the same pair in place.
        if (attribute != null) {
            edgesToAttribute
                    .computeIfAbsent(canonicalSource, (v) -> new HashMap<>())
                    .put(canonicalTarget, attribute);
        }
    }

    @Override
    public void addNode(T vertex) {
        canonical(vertex);
    }

    private T canonical(T t) {
        // Nodes hash by value only, so all variants of one value share one list, and a match also
        // needs equal attribute maps.
        List<T> variants = nodes.computeIfAbsent(t, (n) -> new ArrayList<>(1));

        // sanity check make sure we don't add duplicates with equal attributes
        for (T variant : variants) {
            if (variant.getAttributes().equals(t.getAttributes())) {
                // The first stored variant wins, so later equal nodes are replaced by it and their
                // object identity is lost.
                return variant;
            }
        }

        variants.add(t);
        return t;
    }

    public void removeEdge(T vertex, T dep) {
        // Only the edge is removed; any attribute stored for the pair and both nodes stay.
        reversedEdges.remove(dep, vertex);
    }

    public Set<Edge<T>> getReversedEdges() {
        return getEdgesStream().collect(Collectors.toSet());
    }

    public Stream<Edge<T>> getEdgesStream() {
        // TODO this discards nodes w/o edges
        return reversedEdges.entries().stream()
                .map(entry -> {
                    T source = entry.getValue();
                    T target = entry.getKey();
                    Edge<T> edge = new Edge<>(source, target);
                    // Every call builds fresh Edge objects, so edges from two calls are not the
                    // same instances.
                    addAttributes(source, target, edge);
                    return edge;
                });
    }

    private void addAttributes(T source, T target, Edge<T> edge) {
        if (edgesToAttribute.containsKey(source)) {
            Attribute attribute = edgesToAttribute.get(source).get(target);
            edge.setAttribute(attribute);
        }
    }

    public Set<T> getIncomingNeighbors(T vertex) {
        // A copy, so callers may change it without touching the graph.
        return new HashSet<>(reversedEdges.get(vertex));
    }

    public boolean contains(T vertex) {
        // A linear scan over all keys, cost O(n) per call; matching is by value alone, ignoring
        // attributes.
        return nodes.keySet().stream().anyMatch(x -> equalsValue(vertex, x));
    }

    private boolean equalsValue(T vertex, T n) {
        return Objects.equals(vertex.getValue(), n.getValue());
    }

    @Override
    public Collection<T> getNodes() {
        // TODO not guaranteed equal to all edge nodes
        return nodes.keySet();
    }

    @Override
    public void addNodes(Collection<T> vertices) {
        // ensure nodes are linked
        vertices.forEach(this::canonical);
    }

    @Override
    public Attribute getEdgeAttribute(T vertex, T dep) {
        if (edgesToAttribute.containsKey(vertex)) {
            return edgesToAttribute.get(vertex).get(dep);
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        reversedEdges.clear();
        edgesToAttribute.clear();
        nodes.clear();
        unknownNodes.clear();
    }

    @Override
    public void reindex() {
        // Copying into fresh maps rehashes every key; needed if node values changed after
        // insertion and their stored hash codes went stale.
        reversedEdges = HashMultimap.create(reversedEdges);

        var rebuiltNodes = new HashMap<T, List<T>>();

        nodes.values().forEach((listOfT) ->
                listOfT.forEach((node) -> rebuild(rebuiltNodes, node))
        );

        nodes = rebuiltNodes;

        var rebuiltAttributes = new HashMap<T, Map<T, Attribute>>();

        edgesToAttribute.forEach((source, targetToAttribute) ->
                rebuiltAttributes.put(source, new HashMap<>(targetToAttribute))
        );

        edgesToAttribute = rebuiltAttributes;
    }

    private void rebuild(Map<T, List<T>> rebuiltNodes, T node) {
        // Same duplicate rule as canonical: one entry per value and attribute map, keeping the
        // first seen.
        List<T> nodeList = rebuiltNodes.computeIfAbsent(node, (n) -> new ArrayList<>(1));
        boolean contains = nodeList
                .stream()
                .anyMatch((t) -> t.getAttributes().equals(
                        node.getAttributes()
                ));
        if (!contains) {
            nodeList.add(node);
        }
    }

    @Override
    public void addEdges(Set<Edge<T>> edges) {
        // must use addEdge to ensure nodes are linked to edges
        // and in a specific order to point to canonical values
        edges.forEach(edge -> addEdge(edge.getSource(), edge.getTarget(), edge.getAttribute()));
    }
}
