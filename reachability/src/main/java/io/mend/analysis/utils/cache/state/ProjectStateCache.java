/*
 * Keeps analysis state for a project in three concurrent stores: an all-batches state cache, a map
 * from analysis kind and AR type id to a summary index, and a nested map that holds the minimum
 * path length for each entry state. Callers read path lengths with a default and update them
 * through merge, so several threads can share the maps. clear empties all three stores together.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;

import lombok.Getter;

@Getter
public class ProjectStateCache {

    private final AllBatchesStateCache allBatchesStateCache = new AllBatchesStateCache();
    /**
     * Summary(T, s*) stored in the all-batches cache.
     */
    private final ConcurrentMap<AllBatchesCacheKey, CacheStateIndex> arTypeToEntryStateToSummaryAllBatches =
            new ConcurrentHashMap<>();
    /**
     * Outer key is kind plus type id, inner key is the entry-state index; inner maps are created
     * lazily by the merge method.
     */
    private final ConcurrentMap<AllBatchesCacheKey, ConcurrentMap<CacheStateIndex, Integer>> arTypeToEntryStateToMinPathLengthAllBatches =
            new ConcurrentHashMap<>();

    public void clear() {
        arTypeToEntryStateToSummaryAllBatches.clear();
        arTypeToEntryStateToMinPathLengthAllBatches.clear();
        allBatchesStateCache.clear();
    }

    public int getMinPathLengthAllBatchesOrDefault(AllBatchesCacheKey key, CacheStateIndex entryStateIndex,
                                                   int defaultValue) {
        ConcurrentMap<CacheStateIndex, Integer> inner = arTypeToEntryStateToMinPathLengthAllBatches.get(key);
        // With no inner map for the key yet, the default is returned without creating one, so
        // reads never add entries.
        if (inner == null) {
            return defaultValue;
        }
        return inner.getOrDefault(entryStateIndex, defaultValue);
    }

    public int mergeMinPathLengthAllBatches(AllBatchesCacheKey key, CacheStateIndex entryStateIndex,
                                            int incomingMinPathLength,
                                            BiFunction<Integer, Integer, Integer> remappingFunction) {
        // computeIfAbsent creates the inner map atomically; merge stores the incoming length if
        // absent, otherwise the remapping result, and returns the stored value. With Math::min, an
        // existing 7 and incoming 5 give 5.
        return arTypeToEntryStateToMinPathLengthAllBatches.computeIfAbsent(key, x -> new ConcurrentHashMap<>())
                .merge(entryStateIndex, incomingMinPathLength, remappingFunction);
    }

    /**
     * Cache key combining the analysis kind and the id of an AR type.
     */
    public static class AllBatchesCacheKey {
        private final AnalysisKind analysisKind;
        private final int arTypeId;

        public AllBatchesCacheKey(final AnalysisKind analysisKind, ArType type) {
            this.analysisKind = analysisKind;
            // Only the id is kept, so distinct ArType objects with equal ids and kinds give equal
            // keys.
            this.arTypeId = type.getId();
        }

        @Override
        public boolean equals(Object obj) {
            // equals and hashCode both use kind and id, keeping hash-map lookups consistent.
            if (obj instanceof AllBatchesCacheKey other) {
                return (this.arTypeId == other.arTypeId) && this.analysisKind.equals(other.analysisKind);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.analysisKind, this.arTypeId);
        }

        public String toString() {
            return this.analysisKind + ":" + this.arTypeId;
        }
    }

}
