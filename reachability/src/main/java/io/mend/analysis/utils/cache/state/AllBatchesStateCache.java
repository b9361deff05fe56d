package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The states that all batches of a project share, each under one index that stays the same for
 * every batch. Thread-safe; the states must not change once stored.
 */
public class AllBatchesStateCache {
    private final Map<AnalysisState<?>, CacheStateIndex> indexByState = new ConcurrentHashMap<>();
    private final Map<CacheStateIndex, AnalysisState<?>> stateByIndex = new ConcurrentHashMap<>();
    /**
     * Ids start at 0 and are never reused, not even after clear, so an index handed out before a
     * clear never names a different state.
     */
    private final AtomicLong nextId = new AtomicLong();

    CacheStateIndex getIndexOrNull(AnalysisState<?> state) {
        return indexByState.get(state);
    }

    AnalysisState<?> getStateOrNull(CacheStateIndex index) {
        return stateByIndex.get(index);
    }

    /**
     * Returns the index of an equal state stored before, else stores the state under a new index.
     */
    CacheStateIndex putState(AnalysisState<?> state) {
        // The mapping runs at most once per equal state, so a state never gets two indices, and
        // stateByIndex is filled before the index is returned.
        return indexByState.computeIfAbsent(state, x -> {
            CacheStateIndex index = new CacheStateIndex(CacheStateIndex.CacheStateType.ALL_BATCHES, nextId.getAndIncrement());
            stateByIndex.put(index, x);
            return index;
        });
    }

    public void clear() {
        indexByState.clear();
        stateByIndex.clear();
    }
}
