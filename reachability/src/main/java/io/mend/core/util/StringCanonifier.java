package io.mend.core.util;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Process-wide canonifier: maps equal strings to one shared instance, so that names repeated in
 * many objects share memory. It is thread-safe, and it holds its instances weakly, so strings
 * that nobody uses any more can still be collected.
 */
public final class StringCanonifier {
    private static final Interner<String> INTERNER = Interners.newWeakInterner();

    private StringCanonifier() {}

    /**
     * Returns the shared instance equal to the given string, which becomes the shared instance
     * if there is none yet.
     */
    public static String get(String s) {
        // A null string throws, since Guava interners reject null. The returned instance may not
        // be s itself.
        return INTERNER.intern(s);
    }
}
