package io.mend.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-run interner for the parts of analysis states (variable names, values and value sets), so
 * that the many stored states share equal parts; not thread-safe.
 */
public class UnsynchronizedAnalysisStateCanonifier {
    private final Map<Object, Object> canonicalObjects = new HashMap<>();

    /**
     * Returns the first instance seen that equals the given one; the object must not change
     * afterwards.
     */
    @SuppressWarnings("unchecked")
    <T> T canonify(T object) {
        // A key that changed after being stored would change its hash, so later equal objects
        // would no longer find it.
        return (T) canonicalObjects.computeIfAbsent(object, x -> x);
    }
}
