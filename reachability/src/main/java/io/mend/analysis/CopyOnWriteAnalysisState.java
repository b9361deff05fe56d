/*
 * Presents a state as writable without ever writing to the state it was built on. Reads go to the
 * current wrapped state; the first write replaces it with a clone and writes there, and later
 * writes reuse that clone. Only a flag is shared between getWrapped() and writable(): getWrapped()
 * clears it, since the caller now holds the current state, so the next write clones again. A
 * typical order is mk(original), then reads and writes, then getWrapped() to collect the result;
 * the original is never written to.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A view of a state that never changes the state it wraps: reads go to the wrapped state, and the
 * first write replaces it by a private copy. After getWrapped() the current state counts as shared
 * again, so a later write copies once more.
 */
public class CopyOnWriteAnalysisState<V extends Serializable> extends AnalysisState<V> {
    private static final long serialVersionUID = 1L;

    private AnalysisState<V> wrapped;
    private boolean wrappedIsPrivateCopy;

    private CopyOnWriteAnalysisState(AnalysisState<V> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A copy-on-write source is unwrapped so views never nest. Calling its getWrapped() also marks
     * that source's state as shared, so neither view writes into the object the other holds.
     */
    public static <V extends Serializable> CopyOnWriteAnalysisState<V> mk(AnalysisState<V> state) {
        return new CopyOnWriteAnalysisState<>(
                state instanceof CopyOnWriteAnalysisState<V> cow ? cow.getWrapped() : state);
    }

    /**
     * Returns the current state: the original one if nothing was written, else the copy.
     */
    public AnalysisState<V> getWrapped() {
        // The returned state is now held by the caller, so it must count as shared. Without this,
        // a later write would change the object the caller was given.
        wrappedIsPrivateCopy = false;
        return wrapped;
    }

    @Override
    AnalysisState<V> delegate() {
        // Gives the current state without clearing the flag, so later writes can still reuse an
        // existing private copy.
        return wrapped;
    }

    private AnalysisState<V> writable() {
        if (!wrappedIsPrivateCopy) {
            // Only the first write after mk() or getWrapped() clones; for example mk(s) followed
            // by two setMappings calls clones s once and writes both into the clone.
            wrapped = wrapped.clone();
            wrappedIsPrivateCopy = true;
        }
        return wrapped;
    }

    @Override
    public boolean isBottom() {
        return wrapped.isBottom();
    }

    @Override
    public int mkVariableCount() {
        return wrapped.mkVariableCount();
    }

    @Override
    public int mkValueCount() {
        return wrapped.mkValueCount();
    }

    @Override
    public AnalysisLimitsFlags getAnalysisLimitsFlags() {
        return wrapped.getAnalysisLimitsFlags();
    }

    @Override
    public void setAnalysisLimitsFlags(AnalysisLimitsFlags analysisLimitsFlags) {
        writable().setAnalysisLimitsFlags(analysisLimitsFlags);
    }

    @Override
    public Set<ArType> getMappingTypes() {
        return wrapped.getMappingTypes();
    }

    @Override
    public Map<String, Set<V>> getMappings(ArType scope) {
        return wrapped.getMappings(scope);
    }

    @Override
    public Set<V> getMappings(ArType scope, String var) {
        return wrapped.getMappings(scope, var);
    }

    @Override
    public void setMappings(ArType scope, String var, Set<V> values) {
        writable().setMappings(scope, var, values);
    }

    @Override
    public void addMappings(ArType scope, String var, Collection<? extends V> values) {
        writable().addMappings(scope, var, values);
    }

    @Override
    public void removeMappings(ArType scope, String var) {
        // Checked on the current state first, so removing a variable that is absent makes no copy.
        if (wrapped.getMappings(scope).containsKey(var)) {
            writable().removeMappings(scope, var);
        }
    }

    @Override
    public void removeMappings(ArType scope) {
        // Same check at scope level: no copy is made when the scope has no mappings.
        if (wrapped.getMappingTypes().contains(scope)) {
            writable().removeMappings(scope);
        }
    }

    @Override
    public Set<V> resolveMappings(ArType scope, String name) {
        return wrapped.resolveMappings(scope, name);
    }

    @Override
    public void join(AnalysisState<V> other, AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode mode) {
        // A bottom other is skipped, so joining it causes no clone.
        if (!other.isBottom()) {
            writable().join(other, mode);
        }
    }

    @Override
    public AnalysisState<V> clone() {
        // Yields a clone of the current state, not a new copy-on-write view.
        return wrapped.clone();
    }

    @Override
    public AnalysisState<V> mkDeeplyCanonifiedUnmodifiableCopy(UnsynchronizedAnalysisStateCanonifier canonifier) {
        return wrapped.mkDeeplyCanonifiedUnmodifiableCopy(canonifier);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing are those of the current state, so the view compares like the state
        // it wraps.
        return wrapped.equals(o);
    }

    @Override
    public int hashCode() {
        return wrapped.hashCode();
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }
}
