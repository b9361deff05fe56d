package com.soltavex.analysis.reachability.model;

import com.soltavex.analysis.reachability.graph.Node;

/**
 * A Java class, named by its fully qualified name.
 */
public class ClassElement extends Node {

    public ClassElement(String className) {
        super(className);
    }

    /**
     * The part before the last dot; "" for a class of the default package.
     */
    public String getPackageName() {
        // For example, "a.b.C" gives "a.b", and "a.b.C$D" also gives "a.b".
        int lastDot = getValue().lastIndexOf('.');
        return lastDot < 0 ? "" : getValue().substring(0, lastDot);
    }
}
