package com.soltavex.analysis.reachability.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;

import org.junit.jupiter.api.Test;

class JavaGraphModifierTest {

    private final JavaGraphModifier modifier = new JavaGraphModifier();

    @Test
    void aReflectionLoaderReachesEveryConcreteClassOfItsJar() {
        ClassElement loader = node("a.Loader", "false", "true", "true");
        ClassElement plugin = node("a.Plugin", "false", "false", "true");
        ClassElement api = node("a.Api", "false", "false", "false");
        ClassElement outside = node("b.Outside", "true", "false", "true");
        Graph<ClassElement> graph = Graph.create();
        graph.addNodes(java.util.List.of(loader, plugin, api, outside));

        modifier.reflection(graph);

        assertEquals(1, graph.getReversedEdges().size());
        assertTrue(graph.containsEdge(loader, plugin));
    }

    @Test
    void aSupertypeReachesItsConcreteSubtypes() {
        ClassElement service = node("a.Service", "false", "false", "false");
        ClassElement impl = node("a.ServiceImpl", "false", "false", "true");
        ClassElement abstractImpl = node("a.AbstractImpl", "false", "false", "false");
        ClassElement user = node("a.User", "false", "false", "true");
        Graph<ClassElement> graph = Graph.create();
        graph.addEdge(impl, service, JavaEdgeAttribute.SUPERCLASS);
        graph.addEdge(abstractImpl, service, JavaEdgeAttribute.SUPERCLASS);
        graph.addEdge(user, service);

        modifier.dependencyInjection(graph);

        assertTrue(graph.containsEdge(service, impl));
        assertFalse(graph.containsEdge(service, abstractImpl));
        assertFalse(graph.containsEdge(service, user));
    }

    private static ClassElement node(String name, String external, String loader, String concrete) {
        ClassElement node = new ClassElement(name);
        node.setAttribute("ext", external);
        node.setAttribute("ref_loader", loader);
        node.setAttribute("concrete", concrete);
        return node;
    }
}
