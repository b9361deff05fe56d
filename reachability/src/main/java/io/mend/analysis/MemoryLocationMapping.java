package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records which memory locations (scope and variable) a location's values come from when a state
 * crosses a call: effect scope, effect variable, cause scope, cause variables.
 */
public class MemoryLocationMapping {
    /**
     * Linked maps and sets keep insertion order, so iterating the mapping follows the order in
     * which addMapping was called.
     */
    private final Map<ArType, Map<String, Map<ArType, Set<String>>>> effectToCauses = new LinkedHashMap<>();

    /**
     * A repeated mapping is stored once, because the cause variables are kept in a set.
     */
    public void addMapping(ArType effectScope, String effectVar, ArType causeScope, String causeVar) {
        effectToCauses.computeIfAbsent(effectScope, x -> new LinkedHashMap<>())
                .computeIfAbsent(effectVar, x -> new LinkedHashMap<>())
                .computeIfAbsent(causeScope, x -> new LinkedHashSet<>())
                .add(causeVar);
    }

    /**
     * Returns the live map, which later calls of addMapping change.
     */
    public Map<ArType, Map<String, Map<ArType, Set<String>>>> getLiveMap() {
        return effectToCauses;
    }
}
