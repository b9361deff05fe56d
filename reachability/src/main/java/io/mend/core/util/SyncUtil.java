package io.mend.core.util;

import java.util.Map;
import java.util.function.Supplier;

public class SyncUtil {
    private SyncUtil() {
    }

    /**
     * Gets the value for key from map, creating it with factory when absent; the whole lookup runs
     * under the map's lock, so one value is created per key even with concurrent callers.
     */
    public static <K, V> V computeMapComponent(K key, Map<K, V> map, Supplier<V> factory) {
        // The lock is the map object itself, so only other code that also synchronizes on this map
        // is kept out.
        synchronized (map) {
            V value = map.get(key);
            // A stored null counts as absent, so a factory that returns null runs again on every
            // lookup.
            if (null == value) {
                value = factory.get();
                map.put(key, value);
            }
            return value;
        }
    }
}
