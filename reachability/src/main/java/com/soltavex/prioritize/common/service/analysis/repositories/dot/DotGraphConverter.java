package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads and writes graphs as DOT files, node and edge attributes included.
 */
public interface DotGraphConverter<T extends Node> {

    /**
     * Builds a graph from the DOT file's nodes and edges.
     */
    Graph<T> importFromDot(Path dotFile);

    /**
     * Writes the graph to outputFile and returns that file's path.
     */
    Path exportDotFile(Graph<T> graph, File outputFile) throws IOException;
}
