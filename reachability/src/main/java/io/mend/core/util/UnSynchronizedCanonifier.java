package io.mend.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps equal values to one shared instance, for one user at a time: it takes no locks, so an
 * instance must stay on a single thread. It holds its instances for as long as it lives.
 *
 * @param <T> type of the canonified values
 */
public class UnSynchronizedCanonifier<T> {
    private final Map<T, T> instances = new HashMap<>();

    /**
     * Returns the first value seen that is equal to the given one; a new value is remembered and
     * returned as it is.
     */
    public T get(T value) {
        // A value equal to a stored one returns the stored instance. null is accepted and comes
        // back as null.
        T existing = instances.putIfAbsent(value, value);
        return null == existing ? value : existing;
    }
}
