package io.mend.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * A simple soft-reference based cache. An entry in this cache lives until its value is collected by GC, which
 * normally only occurs in low-memory situations.
 * </p>
 *
 * <p>
 * Cleared references are removed from the map whenever the cache is read or written.
 * Usage statistics (get/hit/put counters) are shared by all instances.
 * </p>
 *
 * @param <K> cache key type
 * @param <V> cache value type
 */
@Slf4j
public class SoftCache<K, V> {
    /**
     * Each value is held only softly, so the map may hold entries whose value has already been
     * cleared.
     */
    private final ConcurrentHashMap<K, SoftReferenceStoringMapKey<K, V>> map;
    private final ReferenceQueue<V> referenceQueue;

    /**
     * Counters are static and shared by all instances; LongAdder keeps concurrent increments
     * cheap.
     */
    private static final LongAdder getCount = new LongAdder();
    private static final LongAdder hitCount = new LongAdder();
    private static final LongAdder putCount = new LongAdder();

    public SoftCache() {
        map = new ConcurrentHashMap<>();
        referenceQueue = new ReferenceQueue<>();
    }

    /**
     * Logs the usage statistics gathered over all instances.
     */
    public static void logStats() {
        final long gets = getCount.sum();
        final long hits = hitCount.sum();
        final long puts = putCount.sum();

        // Guards against division by zero when nothing has been read since the last reset.
        final double hitRate = (gets == 0) ? 0.0 : 100.0 * hits / gets;

        log.info(">> SoftCache stats (all instances, since last dump) - get: {}, hits: {}, hitRate: {}%, put: {}",
                gets, hits, String.format("%.1f", hitRate), puts
        );
    }

    public static void resetStats() {
        getCount.reset();
        hitCount.reset();
        putCount.reset();
    }

    public V getOrNull(K key) {
        getCount.increment();

        // Purging before lookup removes entries whose values the collector already reclaimed.
        cleanReferenceQueue();

        final SoftReferenceStoringMapKey<K, V> ref = map.get(key);

        if (null == ref) return null;

        // The value can be cleared between lookup and this read, so a present reference may still
        // give a miss.
        final V value = ref.get();

        if (null != value) hitCount.increment();

        return value;
    }

    public void put(K key, V value) {
        putCount.increment();

        cleanReferenceQueue();

        // if this is a String - canonify it
        // the generic cache is unaware of K/V specific types, so instanceof is needed
        if (key instanceof String stringKey) {
            //noinspection unchecked
            key = (K) StringCanonifier.get(stringKey);
        }

        // A new put replaces any older reference for the key; the older one is later dropped by
        // its own enqueue.
        map.put(key, new SoftReferenceStoringMapKey<>(key, value, referenceQueue));
    }

    @SuppressWarnings("unchecked")
    private void cleanReferenceQueue() {
        SoftReferenceStoringMapKey<K, V> polledRef;

        while (null != (polledRef = (SoftReferenceStoringMapKey<K, V>) referenceQueue.poll())) {
            // The two-argument remove deletes only if the map still holds this exact reference, so
            // a newer value put under the same key survives.
            map.remove(polledRef.key, polledRef);
        }
    }

    /**
     * Removes all cached mappings from this cache.
     * This does <b>not</b> clear usage statistics (get/hit/put counters).
     */
    public void clear() {
        map.clear();
    }

    int sizeForTesting() {
        return map.size();
    }

    // this method simulates a GC-triggered enqueuing of a cached ref
    void simulateGcClearAndEnqueueForTesting(K key) {
        final SoftReferenceStoringMapKey<K, V> ref = map.get(key);

        if (null != ref) {
            ref.clear();
            // Enqueuing by hand lets tests exercise the purge path without a real collection.
            ref.enqueue();
        }
    }

    // this method simulates inconsistent GC-triggered clearing
    void simulateGcClearWithoutEnqueueForTesting(K key) {
        final SoftReferenceStoringMapKey<K, V> ref = map.get(key);

        if (null != ref) {
            // Leaves the cleared entry in the map, so reads must still treat a null referent as a
            // miss.
            ref.clear();
        }
    }

    private static class SoftReferenceStoringMapKey<K, V> extends SoftReference<V> {
        // the key is kept so a cleared reference can be removed from the map
        private K key;

        public SoftReferenceStoringMapKey(K key, V value, ReferenceQueue<V> q) {
            super(value, q);
            this.key = key;
        }
    }
}
