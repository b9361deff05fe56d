package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.graph.Attribute;

/**
 * Marks the edges that JavaGraphModifier.dependencyInjection reverses for concrete subtypes.
 */
public enum JavaEdgeAttribute implements Attribute {
    /**
     * From a class to its superclass or to an interface it implements.
     */
    SUPERCLASS
}
