package com.soltavex.prioritize.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.java.JavaEdgeAttribute;
import com.soltavex.analysis.reachability.model.ClassElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaDotGraphConverterTest {

    @Test
    void keepsNodesAndTheirAttributesAndEdgeAttributesThroughDot(@TempDir Path dir) throws IOException {
        ClassElement sub = node("a.Sub", "false");
        ClassElement base = node("a.Base", "false");
        ClassElement external = node("b.External$Inner", "true");
        Graph<ClassElement> graph = Graph.create();
        graph.addEdge(sub, base, JavaEdgeAttribute.SUPERCLASS);
        graph.addEdge(sub, external);
        graph.addNode(node("a.Alone", "false"));
        JavaDotGraphConverter converter = new JavaDotGraphConverter();

        Graph<ClassElement> read = converter.importFromDot(converter.exportDotFile(graph, dir.resolve("g.dot").toFile()));

        assertEquals(4, read.getNodes().size());
        assertEquals(JavaEdgeAttribute.SUPERCLASS, read.getEdgeAttribute(sub, base));
        assertTrue(read.containsEdge(sub, external));
        assertNull(read.getEdgeAttribute(sub, external));
        ClassElement readExternal = read.getNodes().stream().filter(external::equals).findFirst().orElseThrow();
        assertEquals(Map.of("ext", "true", "concrete", "true"), readExternal.getAttributes());
        assertTrue(read.contains(new ClassElement("a.Alone")));
    }

    private static ClassElement node(String name, String external) {
        ClassElement node = new ClassElement(name);
        node.setAttribute("ext", external);
        node.setAttribute("concrete", "true");
        return node;
    }
}
