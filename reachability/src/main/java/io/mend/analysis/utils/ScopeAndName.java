package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Comparator;

/**
 * A memory location: a variable name in the scope that owns it. Ordered by scope, then name.
 */
public record ScopeAndName(ArType scope, String name) implements Comparable<ScopeAndName> {
    /**
     * Scope and name must both be non-null, since natural ordering and String.compareTo throw on
     * null.
     */
    private static final Comparator<ScopeAndName> ORDER =
            Comparator.comparing(ScopeAndName::scope, Comparator.<ArType>naturalOrder()).thenComparing(ScopeAndName::name);

    @Override
    public int compareTo(ScopeAndName other) {
        return ORDER.compare(this, other);
    }
}
