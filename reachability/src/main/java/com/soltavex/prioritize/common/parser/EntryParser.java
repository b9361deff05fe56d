package com.soltavex.prioritize.common.parser;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/**
 * Reads the application's sources: the sources of its entry edges are the reachability sources.
 */
public interface EntryParser<N extends Node> {

    /**
     * The caller treats the module as source-free when no returned graph has reversed edges and
     * hasSources is false; an empty set counts as having no edges.
     */
    Set<Graph<N>> parseEntryGraphs(Path moduleRoot, Collection<Dependency> dependencies) throws IOException, InterruptedException;

    /**
     * Whether the module holds source files of its own.
     */
    boolean hasSources(Path module) throws IOException;
}
