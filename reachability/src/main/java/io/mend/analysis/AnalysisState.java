package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The abstract state of an analysis: for each scope (the file, class or method that owns a
 * variable) and variable the set of its possible values, plus the heuristic limits that were hit.
 * The bottom state stands for "unreachable": joining it changes nothing, and joining into it
 * copies the other side. Equality is by value. Getters never return null, and a scope without
 * variables is not listed.
 */
public class AnalysisState<V extends Serializable> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private boolean bottom;
    private Map<ArType, Map<String, Set<V>>> mappings = new HashMap<>();
    private AnalysisLimitsFlags analysisLimitsFlags = AnalysisLimitsFlags.NO_LIMITS_HIT;
    private boolean unmodifiable;
    /**
     * Zero means not computed yet. The field is transient, so a deserialised state computes it
     * again. Only unmodifiable states fill it, because a modifiable state's hash changes with
     * every write.
     */
    private transient int cachedHashCode;

    /**
     * Creates an empty state that is not bottom.
     */
    public AnalysisState() {
    }

    /**
     * Creates a bottom state.
     */
    public static <V extends Serializable> AnalysisState<V> mkBottom() {
        AnalysisState<V> result = new AnalysisState<>();
        // A bottom state starts with no mappings. The first write, or a join with a non-bottom
        // state, clears the flag.
        result.bottom = true;
        return result;
    }

    /**
     * The state that holds the data; a copy-on-write state answers with the state it wraps.
     */
    AnalysisState<V> delegate() {
        // join and equals read the other side through this, so a copy-on-write view passed as the
        // argument acts like the state it wraps.
        return this;
    }

    public boolean isBottom() {
        return bottom;
    }

    public int mkVariableCount() {
        return mappings.values().stream().mapToInt(Map::size).sum();
    }

    public int mkValueCount() {
        return mappings.values().stream().flatMap(m -> m.values().stream()).mapToInt(Set::size).sum();
    }

    public AnalysisLimitsFlags getAnalysisLimitsFlags() {
        return analysisLimitsFlags;
    }

    public void setAnalysisLimitsFlags(AnalysisLimitsFlags analysisLimitsFlags) {
        checkModifiable();
        this.analysisLimitsFlags = analysisLimitsFlags;
    }

    public Set<ArType> getMappingTypes() {
        return Collections.unmodifiableSet(mappings.keySet());
    }

    public Map<String, Set<V>> getMappings(ArType scope) {
        // The returned map is a read-only view, not a copy, so later writes to this state show
        // through it.
        return Collections.unmodifiableMap(mappings.getOrDefault(scope, Map.of()));
    }

    public Set<V> getMappings(ArType scope, String var) {
        return Collections.unmodifiableSet(mappings.getOrDefault(scope, Map.of()).getOrDefault(var, Set.of()));
    }

    /**
     * Strong update: the variable gets exactly the given values.
     */
    public void setMappings(ArType scope, String var, Set<V> values) {
        checkModifiable();
        // Any write leaves bottom, even a write with no values.
        bottom = false;
        // The values are copied, so later changes to the caller's set do not reach this state.
        mappings.computeIfAbsent(scope, x -> new HashMap<>()).put(var, new HashSet<>(values));
    }

    /**
     * Weak update: the values are added to those the variable already has.
     */
    public void addMappings(ArType scope, String var, Collection<? extends V> values) {
        checkModifiable();
        bottom = false;
        // An empty collection still creates the variable with no values, and resolveMappings then
        // stops at this scope.
        mappings.computeIfAbsent(scope, x -> new HashMap<>()).computeIfAbsent(var, x -> new HashSet<>()).addAll(values);
    }

    public void removeMappings(ArType scope, String var) {
        checkModifiable();
        Map<String, Set<V>> scopeMappings = mappings.get(scope);
        if (null != scopeMappings) {
            scopeMappings.remove(var);
            // Dropping the emptied scope keeps getMappingTypes free of scopes without variables.
            // The bottom flag stays false even when nothing is left.
            if (scopeMappings.isEmpty()) {
                mappings.remove(scope);
            }
        }
    }

    public void removeMappings(ArType scope) {
        checkModifiable();
        mappings.remove(scope);
    }

    /**
     * Looks the name up in the scope and then in its enclosing types, and returns the values of
     * the first scope that has the variable.
     */
    public Set<V> resolveMappings(ArType scope, String name) {
        // The walk ends at a type that has no container or is its own container. For a method
        // inside a class inside a file, the method is searched first, then the class, then the
        // file.
        for (ArType s = scope; null != s; s = (s.getContainingType() == s) ? null : s.getContainingType()) {
            // A variable mapped to an empty set counts as found and hides the same name in outer
            // scopes.
            Set<V> values = mappings.getOrDefault(s, Map.of()).get(name);
            if (null != values) {
                return Collections.unmodifiableSet(values);
            }
        }
        return Set.of();
    }

    /**
     * Adds the other state's values to this one, variable by variable; the limit flags are
     * combined as the mode says. A bottom side does not take part.
     */
    public void join(AnalysisState<V> other, AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode mode) {
        AnalysisState<V> source = other.delegate();
        // Joining a state with itself, directly or through a view, adds nothing, so the method
        // returns at once.
        if (source.bottom || source == this) {
            return;
        }
        // This check comes after the early returns, so joining bottom into an unmodifiable state
        // does not throw.
        checkModifiable();
        if (bottom) {
            bottom = false;
            // The copy keeps later writes here from reaching the other state's sets. Its flags are
            // taken as they are, and the join mode is not applied.
            mappings = deepCopy(source.mappings);
            analysisLimitsFlags = source.analysisLimitsFlags;
            return;
        }
        source.mappings.forEach((scope, vars) -> vars.forEach((var, values) -> addMappings(scope, var, values)));
        analysisLimitsFlags = analysisLimitsFlags.join(source.analysisLimitsFlags, mode);
    }

    /**
     * Returns an independent, modifiable copy.
     */
    @Override
    @SuppressWarnings("unchecked")
    public AnalysisState<V> clone() {
        try {
            AnalysisState<V> result = (AnalysisState<V>) super.clone();
            // super.clone() shares the mapping maps. The deep copy gives the clone its own
            // modifiable maps, even when this state is unmodifiable.
            result.mappings = deepCopy(mappings);
            result.unmodifiable = false;
            // The clone can change, so a hash cached on this state must not carry over.
            result.cachedHashCode = 0;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns an unmodifiable copy whose names, values and value sets (and the copy itself) are
     * shared through the canonifier with equal ones seen before.
     */
    public AnalysisState<V> mkDeeplyCanonifiedUnmodifiableCopy(UnsynchronizedAnalysisStateCanonifier canonifier) {
        // Only this method marks a state unmodifiable, so its names and values went through a
        // canonifier when it was built. Here only the state itself is looked up.
        if (unmodifiable) {
            return canonifier.canonify(this);
        }
        AnalysisState<V> result = new AnalysisState<>();
        result.bottom = bottom;
        result.analysisLimitsFlags = analysisLimitsFlags;
        mappings.forEach((scope, vars) -> {
            Map<String, Set<V>> canonicalVars = new HashMap<>();
            vars.forEach((var, values) -> {
                Set<V> canonicalValues = new HashSet<>();
                values.forEach(v -> canonicalValues.add(canonifier.canonify(v)));
                // Each value set is wrapped read-only before it is canonified, so a set shared
                // between states cannot be changed through any of them.
                canonicalVars.put(canonifier.canonify(var), canonifier.canonify(Collections.unmodifiableSet(canonicalValues)));
            });
            result.mappings.put(scope, Collections.unmodifiableMap(canonicalVars));
        });
        // Every layer is read-only, so the views handed out by the getters cannot change a shared
        // state either.
        result.mappings = Collections.unmodifiableMap(result.mappings);
        result.unmodifiable = true;
        // This may return an equal state seen before instead of result.
        return canonifier.canonify(result);
    }

    private void checkModifiable() {
        if (unmodifiable) {
            throw new UnsupportedOperationException("analysis state is unmodifiable");
        }
    }

    private static <V> Map<ArType, Map<String, Set<V>>> deepCopy(Map<ArType, Map<String, Set<V>>> mappings) {
        Map<ArType, Map<String, Set<V>>> result = new HashMap<>();
        mappings.forEach((scope, vars) -> {
            Map<String, Set<V>> varsCopy = new HashMap<>();
            vars.forEach((var, values) -> varsCopy.put(var, new HashSet<>(values)));
            result.put(scope, varsCopy);
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnalysisState<?> otherState)) {
            return false;
        }
        AnalysisState<?> other = otherState.delegate();
        // bottom is compared, so a bottom state and an empty non-bottom state are not equal.
        return this == other
                || (bottom == other.bottom
                    && analysisLimitsFlags.equals(other.analysisLimitsFlags)
                    && mappings.equals(other.mappings));
    }

    @Override
    public int hashCode() {
        // A real hash of zero is never cached and is recomputed on each call.
        if (unmodifiable && 0 != cachedHashCode) {
            return cachedHashCode;
        }
        int result = Objects.hash(bottom, analysisLimitsFlags, mappings);
        if (unmodifiable) {
            cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return bottom ? "BOTTOM" : mappings + (analysisLimitsFlags.hitAnyLimits() ? " " + analysisLimitsFlags : "");
    }
}
