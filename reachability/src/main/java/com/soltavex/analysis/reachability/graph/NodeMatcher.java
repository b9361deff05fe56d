/*
 * Decides whether two nodes match; matchesByValue defaults to true.
 */
package com.soltavex.analysis.reachability.graph;

public interface NodeMatcher<N extends Node> {
    boolean isMatch(N n, N n2);

    default boolean matchesByValue() {
        return true;
    }
}
