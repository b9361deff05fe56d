package com.soltavex.analysis.reachability.model;

import com.soltavex.analysis.reachability.graph.Node;

/**
 * A method; its "files" attribute lists the files it is defined in.
 */
public class MethodElement extends Node {

    /**
     * The method name is kept unchanged as the node value.
     */
    public MethodElement(String methodName) {
        super(methodName);
    }
}
