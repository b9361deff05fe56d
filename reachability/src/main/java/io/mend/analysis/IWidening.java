package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;

/**
 * Decides at the entry of a type whether its body is replaced by a precomputed exit state.
 */
public interface IWidening<V extends Serializable> {
    /**
     * Returns the exit state to use instead of analysing the type, or null.
     */
    AnalysisState<V> widen(ArType type, StartStateWithLimits<V> startStateWithLimits);
}
