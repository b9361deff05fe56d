/*
 * Holds a graph's display name, which toString returns unchanged for log messages.
 */
package com.soltavex.analysis.reachability.graph;

/**
 * Names a graph in logs.
 */
public class GraphMetadata {

    private final String name;

    public GraphMetadata(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
