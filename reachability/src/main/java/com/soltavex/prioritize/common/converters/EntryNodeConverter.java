package com.soltavex.prioritize.common.converters;

import com.soltavex.analysis.reachability.graph.Node;

/**
 * Turns an element name found in the application's sources into a node of the language's graphs.
 */
public interface EntryNodeConverter<N extends Node> {

    /**
     * Returns the node of type N that stands for the given element name.
     */
    N convert(String elementName);
}
