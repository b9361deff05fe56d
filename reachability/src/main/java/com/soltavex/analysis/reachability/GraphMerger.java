package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.graph.UnknownNode;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphMerger<T extends Node> {

    private final Logger logger = LoggerFactory.getLogger(GraphMerger.class);

    protected void mergeInto(Graph<T> g1, Graph<T> g2) {
        // Nodes are added before edges so that both endpoints already exist in g1.
        g1.addNodes(g2.getNodes());
        g2.getEdgesStream().forEach(e -> g1.addEdge(e.getSource(), e.getTarget(), e.getAttribute()));
        // Unknown nodes are only collected here; they are linked to real nodes after every graph
        // is merged.
        g1.getUnknownNodes().addAll(g2.getUnknownNodes());
    }

    void resolveUnknownNodes(Graph<T> graph, NodeMatcher<T> nodeMatcher) {
        logger.debug("Resolving {} unknown nodes", graph.getUnknownNodes().size());
        for (var externalNode: graph.getUnknownNodes()) {
            // Get all the incoming nodes of the external node so we can relink them to the resolved node
            var backingNode = externalNode.getBackingNode();
            // Every node is checked against every unknown node, so the cost grows with unknown
            // nodes times graph nodes.
            graph.getNodes().stream()
                    .filter(n -> nodeMatcher.isMatch(backingNode, n))
                    .forEach(matchingNode -> {
                        // Incoming neighbours of the unresolved backing node are linked to every
                        // matching node; the original edges stay in place.
                        for (var incomingNode: graph.getIncomingNeighbors(backingNode)) {
                            graph.addEdge(incomingNode, matchingNode);
                        }
                    });
        }
    }

    /**
     * Merge multiple graphs into one graph using the {@link DefaultNodeMatcher}
     */
    public Graph<T> merge(Collection<Graph<T>> graphs) {
        return merge(graphs, new DefaultNodeMatcher());
    }

    /**
     * Merge multiple graphs into one graph.
     *
     * @param graphs the {@link Graph}s to merge
     * @param nodeMatcher the {@link NodeMatcher} that matches nodes of the {@link Graph} to {@link UnknownNode}s
     */
    public Graph<T> merge(Collection<Graph<T>> graphs, NodeMatcher<T> nodeMatcher) {
        logger.info("Merging {} graphs", graphs.size());

        var merged = newMergedGraph();
        int mergedCount = 0;

        // Merge the graphs
        for (var graph: graphs) {
            // Graphs that fail to load are skipped and do not advance the progress count.
            if (add(merged, graph)) {
                logGraphMerge(merged, graph, ++mergedCount, graphs.size());
            }
        }


        // Matching external nodes with main nodes
        resolveUnknownNodes(merged, nodeMatcher);

        return merged;
    }

    /**
     * Creates a new merged {@link Graph}
     */
    Graph<T> newMergedGraph() {
        var merged = Graph.<T>create();
        merged.setMetadata(new GraphMetadata("Aggregating Graph"));
        return merged;
    }

    /**
     * Add a new {@link Graph} to the merged {@link Graph}
     *
     * @param merged the merged {@link Graph}
     * @param graph the {@link Graph} to add
     * @return true if the {@link Graph} was added, false otherwise
     */
    boolean add(Graph<T> merged, Graph<T> graph) {
        // One load attempt is made; if the graph is still not ready, it is left out instead of
        // merged partly.
        if (!graph.isReady()) {
            graph.load();
        }

        if (!graph.isReady()) {
            logNotReadyUnmerged(graph);
            return false;
        }

        mergeInto(merged, graph);
        return true;
    }

    private void logNotReadyUnmerged(Graph<T> unmerged) {
        var name = getGraphName(unmerged);
        logger.error("Could not merge {} as it is not ready (failed to load graph)", name);
    }

    private void logGraphMerge(Graph<T> g1, Graph<T> g2, int progress, int total) {
        var g1Name = getGraphName(g1);
        var g2Name = getGraphName(g2);
        logger.debug("{}/{} Merged {} into {}", progress, total, g2Name, g1Name);
    }

    private String getGraphName(Graph<T> graph) {
        var metadata = graph.getMetadata();
        // Returns null when metadata is missing; the logger prints it as "null".
        return metadata != null ? metadata.toString() : null;
    }
}
