package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores states under indices, so that equal states are kept once: LOCAL states for one solver
 * run, ALL_BATCHES states in the project's shared cache. The states must not change once stored.
 */
public class StateCacheManager<V extends Serializable> {
    private final AllBatchesStateCache allBatchesStateCache;
    /**
     * Plain HashMaps: the local part must be used by one thread at a time. Only the ALL_BATCHES
     * part is shared across batches.
     */
    private final Map<AnalysisState<V>, CacheStateIndex> localIndexByState = new HashMap<>();
    private final Map<CacheStateIndex, AnalysisState<V>> localStateByIndex = new HashMap<>();

    public StateCacheManager(AllBatchesStateCache allBatchesStateCache) {
        this.allBatchesStateCache = allBatchesStateCache;
    }

    /**
     * Returns the index of an equal stored state, or null; stores nothing.
     */
    public CacheStateIndex getIndexOrNull(AnalysisState<V> state, CacheStateIndex.CacheStateType type) {
        // Every type other than ALL_BATCHES is looked up locally.
        return CacheStateIndex.CacheStateType.ALL_BATCHES == type
                ? allBatchesStateCache.getIndexOrNull(state)
                : localIndexByState.get(state);
    }

    /**
     * Returns the state stored under the index, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public AnalysisState<V> getStateOrNull(CacheStateIndex index) {
        // The cast is unchecked: the shared cache holds states of any value type, so an index must
        // be read back with the V it was stored with.
        return CacheStateIndex.CacheStateType.ALL_BATCHES == index.type()
                ? (AnalysisState<V>) allBatchesStateCache.getStateOrNull(index)
                : localStateByIndex.get(index);
    }

    /**
     * Returns the index of an equal state stored before, else stores the state under a new index.
     */
    public CacheStateIndex putState(AnalysisState<V> state, CacheStateIndex.CacheStateType type) {
        if (CacheStateIndex.CacheStateType.ALL_BATCHES == type) {
            return allBatchesStateCache.putState(state);
        }
        return localIndexByState.computeIfAbsent(state, x -> {
            // Entries are only ever added, so the map size gives the ids 0, 1, 2, ... with no gaps
            // or repeats.
            CacheStateIndex index = new CacheStateIndex(CacheStateIndex.CacheStateType.LOCAL, localStateByIndex.size());
            localStateByIndex.put(index, x);
            return index;
        });
    }
}
