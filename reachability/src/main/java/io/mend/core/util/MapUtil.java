package io.mend.core.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapUtil {
    private MapUtil() {
    }

    /**
     * Adds each value of source to the set of its key in target, creating missing sets.
     */
    public static <K, V> void addEntries(Map<K, Set<V>> target, Map<K, ? extends Collection<V>> source) {
        // Keys present in both maps end up with the union. An empty source collection still
        // creates an empty set for its key.
        source.forEach((key, values) -> target.computeIfAbsent(key, k -> new HashSet<>()).addAll(values));
    }
}
