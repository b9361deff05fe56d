package io.mend.analysis.solver.impl.dto;

import java.io.Serializable;

/**
 * Index of a state stored in a state cache: the cache it lives in and its number there.
 */
public record CacheStateIndex(CacheStateType type, long id) implements Serializable {
    /**
     * LOCAL states belong to one solver run; ALL_BATCHES states are shared by all batches of a
     * project.
     */
    public enum CacheStateType {
        /**
         * An id identifies a state only together with its type, because each cache numbers its own
         * states.
         */
        LOCAL,
        ALL_BATCHES
    }
}
