package io.mend.analysis.transformers;

/**
 * The effect of one AR node on an analysis state, as compiled by an analysis compiler.
 */
@FunctionalInterface
public interface Transformer<T> {
    /**
     * Maps the state before the node to the state after it, so it can be written as a lambda.
     */
    T transform(T input);
}
