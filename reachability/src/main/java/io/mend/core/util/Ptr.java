package io.mend.core.util;

/**
 * A mutable holder, so a lambda or anonymous class can update a value of its enclosing method.
 */
public class Ptr<T> {
    /**
     * Has no synchronization; sharing one holder across threads needs outside locking. It may hold
     * null.
     */
    private T value;

    public Ptr(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
