/*
 * Converts class graphs to and from DOT through JGraphT. On import, the DOT importer fills a
 * temporary DefaultDirectedGraph, creating each ClassElement from its label and other node
 * attributes. Edge attributes are gathered on the side and then copied onto new Edge objects of
 * the project's Graph. On export, the project's nodes and edges go into a JGraphT graph, which the
 * DOT exporter writes with numeric ids. The label holds the value, so the ids do not matter on
 * import. The edge attribute is written by its enum name and read back with valueOf.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.java.JavaEdgeAttribute;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.springframework.stereotype.Component;

/**
 * Class graphs as DOT files: a node's value is its label, its attributes are node attributes, and
 * an edge's attribute is written under "attribute".
 */
@Component
public class JavaDotGraphConverter implements DotGraphConverter<ClassElement> {

    private static final String LABEL = "label";
    private static final String EDGE_ATTRIBUTE = "attribute";

    @Override
    public Graph<ClassElement> importFromDot(Path dotFile) {
        // A DefaultEdge cannot carry an attribute, so edge attributes are kept in the map below,
        // keyed by edge identity.
        DefaultDirectedGraph<ClassElement, DefaultEdge> dot = new DefaultDirectedGraph<>(DefaultEdge.class);
        Map<DefaultEdge, String> edgeAttributes = new HashMap<>();
        DOTImporter<ClassElement, DefaultEdge> importer = new DOTImporter<>();
        // The DOT id is ignored, so every node must carry a label or toNode fails on a missing
        // attribute.
        importer.setVertexWithAttributesFactory((id, attributes) -> toNode(attributes));
        importer.addEdgeAttributeConsumer((edgeAndKey, attribute) -> {
            // Only the "attribute" key is kept; any other edge attribute in the file is dropped.
            if (EDGE_ATTRIBUTE.equals(edgeAndKey.getSecond())) {
                edgeAttributes.put(edgeAndKey.getFirst(), attribute.getValue());
            }
        });
        try (Reader reader = Files.newBufferedReader(dotFile, StandardCharsets.UTF_8)) {
            importer.importGraph(dot, reader);
        } catch (IOException e) {
            // The interface method declares no checked exception, so read failures surface
            // unchecked.
            throw new UncheckedIOException(e);
        }
        Graph<ClassElement> graph = Graph.create();
        // Nodes are added before edges so that nodes without any edge are kept.
        graph.addNodes(dot.vertexSet());
        Set<Edge<ClassElement>> edges = dot.edgeSet().stream().map(dotEdge -> {
            Edge<ClassElement> edge = new Edge<>(dot.getEdgeSource(dotEdge), dot.getEdgeTarget(dotEdge));
            String attribute = edgeAttributes.get(dotEdge);
            // The text must match a JavaEdgeAttribute constant name exactly, as export writes it
            // with name(); an unknown name makes valueOf throw. A missing attribute becomes null.
            edge.setAttribute(attribute != null ? JavaEdgeAttribute.valueOf(attribute) : null);
            return edge;
        }).collect(Collectors.toSet());
        graph.addEdges(edges);
        return graph;
    }

    private static ClassElement toNode(Map<String, Attribute> attributes) {
        ClassElement node = new ClassElement(attributes.get(LABEL).getValue());
        attributes.forEach((key, attribute) -> {
            if (!LABEL.equals(key)) {
                node.setAttribute(key, attribute.getValue());
            }
        });
        return node;
    }

    @Override
    public Path exportDotFile(Graph<ClassElement> graph, File outputFile) throws IOException {
        // Without vertex or edge suppliers, every edge must be passed in explicitly; the project's
        // Edge objects serve as the JGraphT edges.
        DefaultDirectedGraph<ClassElement, Edge<ClassElement>> dot = new DefaultDirectedGraph<>(null, null, false);
        graph.getNodes().forEach(dot::addVertex);
        graph.getEdgesStream().forEach(edge -> {
            // Endpoints are added as well in case an edge touches a node not listed by getNodes;
            // adding an existing vertex does nothing.
            dot.addVertex(edge.getSource());
            dot.addVertex(edge.getTarget());
            // DefaultDirectedGraph rejects a second edge between the same ordered pair, so at most
            // one edge per pair is written.
            dot.addEdge(edge.getSource(), edge.getTarget(), edge);
        });
        Map<ClassElement, String> ids = new HashMap<>();
        DOTExporter<ClassElement, Edge<ClassElement>> exporter =
                new DOTExporter<>(node -> ids.computeIfAbsent(node, n -> String.valueOf(ids.size())));
        exporter.setVertexAttributeProvider(node -> {
            Map<String, Attribute> attributes = new LinkedHashMap<>();
            attributes.put(LABEL, DefaultAttribute.createAttribute(node.getValue()));
            node.getAttributes().forEach((key, value) -> {
                // Null-valued attributes are left out, so they come back as absent on import.
                if (value != null) {
                    attributes.put(key, DefaultAttribute.createAttribute(value));
                }
            });
            return attributes;
        });
        exporter.setEdgeAttributeProvider(edge -> edge.getAttribute() == null ? Map.of()
                : Map.of(EDGE_ATTRIBUTE, DefaultAttribute.createAttribute(edge.getAttribute().name())));
        // The file is created or overwritten, and its parent directory must already exist.
        try (Writer writer = Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8)) {
            exporter.exportGraph(dot, writer);
        }
        return outputFile.toPath();
    }
}
