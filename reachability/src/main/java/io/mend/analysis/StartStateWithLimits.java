package io.mend.analysis;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The entry state of a type together with the call depth and file depth it was reached at; equal
 * states reached under different limits stay apart.
 */
@EqualsAndHashCode
@ToString
public final class StartStateWithLimits<V extends Serializable> {
    @Getter
    private final AnalysisState<V> startState;
    /**
     * callDepth and fileDepth have no getters but still take part in equals and hashCode, so they
     * keep otherwise equal entries apart.
     */
    private final int callDepth;
    private final int fileDepth;

    public StartStateWithLimits(AnalysisState<V> startState, int callDepth, int fileDepth) {
        this.startState = startState;
        this.callDepth = callDepth;
        this.fileDepth = fileDepth;
    }
}
