package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SoftCacheTest {
    @Test
    void keepsValuesUntilCollectedAndPurgesCollectedEntries() {
        var cache = new SoftCache<String, Object>();
        var value = new Object();
        // A new String, so the lookup by the literal "key" has to match by equals.
        cache.put(new String("key"), value);
        cache.put("other", new Object());
        assertEquals(value, cache.getOrNull("key"));
        assertNull(cache.getOrNull("missing"));

        // A cleared reference that was not yet enqueued is a miss but still takes a slot.
        cache.simulateGcClearWithoutEnqueueForTesting("other");
        assertNull(cache.getOrNull("other"));
        assertEquals(2, cache.sizeForTesting());

        // Once enqueued, the next access removes the entry.
        cache.simulateGcClearAndEnqueueForTesting("key");
        assertNull(cache.getOrNull("key"));
        assertEquals(1, cache.sizeForTesting());

        // clear removes all entries, cleared or not.
        cache.clear();
        assertEquals(0, cache.sizeForTesting());
    }
}
