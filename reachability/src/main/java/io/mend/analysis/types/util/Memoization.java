package io.mend.analysis.types.util;

import java.util.function.Supplier;

/**
 * Computes a value on the first get() only, and keeps it, null included; not thread-safe.
 */
public class Memoization<T> {
    private Supplier<T> supplierOrNull;
    private T value;

    public Memoization(Supplier<T> supplier) {
        this.supplierOrNull = supplier;
    }

    public T get() {
        if (null != supplierOrNull) {
            value = supplierOrNull.get();
            // Dropping the supplier marks the value as computed and releases whatever the supplier
            // holds.
            supplierOrNull = null;
        }
        return value;
    }
}
