package com.soltavex.analysis.reachability.graph;

/**
 * An edge attribute; its name is how it is written to and read from DOT files.
 */
public interface Attribute {

    /**
     * The name is how the attribute is written to and read from DOT files.
     */
    String name();
}
