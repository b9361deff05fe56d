package com.soltavex.analysis.reachability.graph;

/**
 * Matches nodes by value, as {@link Node#equals} does.
 */
public class DefaultNodeMatcher<N extends Node> implements NodeMatcher<N> {

    @Override
    public boolean isMatch(N n, N n2) {
        // n must not be null, since equals is called on it.
        return n.equals(n2);
    }
}
