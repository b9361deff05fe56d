package io.mend.analysis.reachability.hashing;

/**
 * The purposes a type hash is built for in the type-based incremental mode.
 */
public enum HashBuilderType {
    /**
     * Used as an EnumMap key, so the declaration order here is the iteration order.
     */
    SIMILARITY,
    TRACE_IDENTITY
}
