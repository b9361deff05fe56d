package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.GraphModifier;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.model.ClassElement;

import java.util.List;

/**
 * Adds the edges of Java's late binding, from the marks that {@link JavaClassGraphBuilder} sets.
 */
public class JavaGraphModifier implements GraphModifier<ClassElement> {

    /**
     * These keys must match the attribute names JavaClassGraphBuilder.setAttributes writes.
     */
    private static final String REF_LOADER = "ref_loader";
    private static final String CONCRETE = "concrete";
    /**
     * "true", compared as text because attribute values are strings.
     */
    private static final String TRUE = Boolean.TRUE.toString();

    /**
     * A reflection loader can load any class of its jar by name: it reaches every concrete class
     * of the jar.
     */
    @Override
    public void reflection(Graph<ClassElement> graph) {
        List<ClassElement> loaders = graph.getNodes().stream().filter(node -> TRUE.equals(node.getAttribute(REF_LOADER))).toList();
        if (loaders.isEmpty()) {
            return;
        }
        // Nodes marked with Node.EXTERNAL are left out, even when they are concrete.
        List<ClassElement> concrete = graph.getNodes().stream()
                .filter(node -> TRUE.equals(node.getAttribute(CONCRETE)) && !TRUE.equals(node.getAttribute(Node.EXTERNAL)))
                .toList();
        for (ClassElement loader : loaders) {
            // A loader gets no edge to itself, even when it is concrete.
            concrete.stream().filter(node -> !node.equals(loader)).forEach(node -> graph.addEdge(loader, node));
        }
    }

    /**
     * Code that uses a superclass or an interface may run any concrete class that extends or
     * implements it, as injected or dispatched: the supertype reaches its concrete subtypes.
     */
    @Override
    public void dependencyInjection(Graph<ClassElement> graph) {
        // The edges are collected into a list first, so the graph is not changed while its edge
        // stream is still being read.
        List<Edge<ClassElement>> superEdges = graph.getEdgesStream()
                .filter(edge -> edge.getAttribute() == JavaEdgeAttribute.SUPERCLASS)
                .filter(edge -> TRUE.equals(edge.getSource().getAttribute(CONCRETE)))
                .toList();
        // Points from the supertype to the concrete subtype, the opposite of the scanned edge.
        superEdges.forEach(edge -> graph.addEdge(edge.getTarget(), edge.getSource()));
    }
}
