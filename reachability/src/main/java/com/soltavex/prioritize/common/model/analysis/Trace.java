package com.soltavex.prioritize.common.model.analysis;

import com.soltavex.analysis.reachability.graph.Node;

import java.util.List;

import lombok.Data;

/**
 * A path from an application entry (first) to a vulnerable element (last).
 */
@Data
public class Trace<N extends Node> {

    private final List<N> trace;

    public N last() {
        // An empty trace makes this throw IndexOutOfBoundsException.
        return trace.get(trace.size() - 1);
    }
}
