package com.soltavex.analysis.reachability.graph;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A node whose real counterpart is found only after the graphs are merged.
 */
@Getter
@EqualsAndHashCode
public class UnknownNode<T extends Node> {

    /**
     * Equality and hash code come from this node alone, so wrappers of equal nodes are equal.
     */
    private final T backingNode;

    public UnknownNode(T backingNode) {
        this.backingNode = backingNode;
    }
}
