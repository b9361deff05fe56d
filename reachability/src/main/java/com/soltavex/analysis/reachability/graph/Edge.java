package com.soltavex.analysis.reachability.graph;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A directed edge; equality is by source and target, the attribute aside.
 */
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Edge<T extends Node> {

    @EqualsAndHashCode.Include
    private final T source;
    @EqualsAndHashCode.Include
    private final T target;
    /**
     * Left out of equality and hash, so setting it never changes how an edge sits in a set.
     */
    @Setter
    private Attribute attribute;

    public Edge(T source, T target) {
        this.source = source;
        this.target = target;
    }
}
