/*
 * Exercises AnalysisState, which maps each pair of scope type and variable name to a set of values
 * and carries limit flags. It also covers the bottom element, canonified read-only copies and the
 * copy-on-write wrapper. Join unites the value sets and merges the flags according to the join
 * mode, and lookups can fall back from a method to its parent class. Canonified copies are shared
 * per canonifier, and the wrapper copies its state on the first write after each hand-out.
 */
package io.mend.analysis;

import io.mend.analysis.AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static io.mend.analysis.AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ALL;
import static io.mend.analysis.AnalysisLimitsFlags.AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalysisStateTest {
    private final ArClassImpl clazz = new ArClassImpl("C");
    private final ArMethodImpl method = new ArMethodImpl("m", List.of("p"));

    AnalysisStateTest() {
        // The method's parent is the class, which resolveMappings relies on to find class-level
        // variables from inside the method.
        method.setParent(clazz);
    }

    private AnalysisState<String> state(ArType scope, String var, AnalysisLimitsFlags flags, String... values) {
        AnalysisState<String> result = new AnalysisState<>();
        // Builds a state with exactly one scope and one variable holding the given values, plus
        // the given limit flags.
        result.setMappings(scope, var, Set.of(values));
        result.setAnalysisLimitsFlags(flags);
        return result;
    }

    @Test
    void joinUnitesValuesAndCombinesFlagsByMode() {
        AnalysisLimitsFlags depth = new AnalysisLimitsFlags("depth");
        AnalysisLimitsFlags targets = new AnalysisLimitsFlags("targets");
        AnalysisState<String> any = state(method, "x", depth, "a");
        // In the any-mode a flag hit on either side stays set, so depth and targets end up
        // combined.
        any.join(state(method, "x", targets, "b"), LIMIT_HIT_IF_HIT_IN_ANY);
        assertEquals(Set.of("a", "b"), any.getMappings(method, "x"));
        assertEquals(depth.addFlags(targets), any.getAnalysisLimitsFlags());

        AnalysisState<String> all = state(method, "x", depth.addFlags(targets), "a");
        // In the all-mode only flags hit on both sides survive: depth plus targets joined with
        // depth leaves depth. The values are still united whatever the mode.
        all.join(state(clazz, "y", depth, "c"), LIMIT_HIT_IF_HIT_IN_ALL);
        assertEquals(depth, all.getAnalysisLimitsFlags());
        // Two variables, (method, x) and (clazz, y), each hold one value, "a" and "c", so both
        // counts are 2.
        assertEquals(2, all.mkVariableCount());
        assertEquals(2, all.mkValueCount());
    }

    @Test
    void bottomIsNeutralForJoinAndDistinctFromTheEmptyState() {
        AnalysisState<String> s = state(method, "x", new AnalysisLimitsFlags("depth"), "a");
        AnalysisState<String> before = s.clone();
        for (AnalysisLimitsFlagsJoinMode mode : AnalysisLimitsFlagsJoinMode.values()) {
            // Joining bottom under every mode leaves the state unchanged.
            s.join(AnalysisState.mkBottom(), mode);
        }
        assertEquals(before, s);

        AnalysisState<String> bottom = AnalysisState.mkBottom();
        // Bottom is its own marker, not the same as a state with no mappings.
        assertNotEquals(new AnalysisState<String>(), bottom);
        bottom.join(s, LIMIT_HIT_IF_HIT_IN_ALL);
        assertFalse(bottom.isBottom());
        // Joining into bottom turns it into an exact copy of the other side.
        assertEquals(s, bottom);
    }

    @Test
    void updatesAndLookups() {
        AnalysisState<String> s = state(clazz, "f", AnalysisLimitsFlags.NO_LIMITS_HIT, "outer");
        s.addMappings(method, "x", Set.of("a"));
        // addMappings unites with the current set, while the setMappings call that follows
        // replaces it.
        s.addMappings(method, "x", Set.of("b"));
        assertEquals(Set.of("a", "b"), s.getMappings(method, "x"));
        s.setMappings(method, "x", Set.of("c"));
        assertEquals(Set.of("c"), s.getMappings(method, "x"));
        // lexical lookup: the method has no "f", so the enclosing class answers
        assertEquals(Set.of("outer"), s.resolveMappings(method, "f"));
        assertEquals(Set.of(), s.resolveMappings(method, "unknown"));
        s.removeMappings(method, "x");
        // Removing the method's only variable drops the method as a scope entirely.
        assertEquals(Set.of(clazz), s.getMappingTypes());
        assertTrue(s.getMappings(method).isEmpty());
    }

    @Test
    void canonifiedCopiesAreEqualSharedAndUnmodifiable() {
        UnsynchronizedAnalysisStateCanonifier canonifier = new UnsynchronizedAnalysisStateCanonifier();
        AnalysisState<String> s = state(method, "x", AnalysisLimitsFlags.NO_LIMITS_HIT, "a", "b");
        AnalysisState<String> copy = s.mkDeeplyCanonifiedUnmodifiableCopy(canonifier);
        assertEquals(s, copy);
        assertEquals(s.hashCode(), copy.hashCode());
        // Canonifying equal content twice through one canonifier yields the very same instance,
        // even when starting from a clone.
        assertSame(copy, s.clone().mkDeeplyCanonifiedUnmodifiableCopy(canonifier));
        assertThrows(UnsupportedOperationException.class, () -> copy.addMappings(method, "y", Set.of("c")));
        // A clone of a canonified copy is writable again, and writing to it leaves the copy equal
        // to the original.
        AnalysisState<String> modifiable = copy.clone();
        modifiable.addMappings(method, "y", Set.of("c"));
        assertEquals(s, copy);
    }

    @Test
    void copyOnWriteNeverChangesTheWrappedState() {
        AnalysisState<String> original = state(method, "x", AnalysisLimitsFlags.NO_LIMITS_HIT, "a");
        AnalysisState<String> snapshot = original.clone();
        CopyOnWriteAnalysisState<String> cow = CopyOnWriteAnalysisState.mk(original);
        // Joining bottom writes nothing, so no copy is made and the wrapper still holds the
        // original object.
        cow.join(AnalysisState.mkBottom(), LIMIT_HIT_IF_HIT_IN_ANY);
        assertSame(original, cow.getWrapped());

        // The first real write copies the wrapped state before changing it, which keeps the
        // original equal to its snapshot.
        cow.addMappings(method, "x", Set.of("b"));
        cow.setAnalysisLimitsFlags(new AnalysisLimitsFlags("depth"));
        assertEquals(snapshot, original);
        AnalysisState<String> taken = cow.getWrapped();
        AnalysisState<String> takenSnapshot = taken.clone();
        // after getWrapped() the taken state is shared again, so the next write copies anew
        cow.join(state(clazz, "y", AnalysisLimitsFlags.NO_LIMITS_HIT, "c"), LIMIT_HIT_IF_HIT_IN_ANY);
        assertEquals(takenSnapshot, taken);
        assertEquals(Set.of("a", "b"), cow.getMappings(method, "x"));
        // The fresh copy keeps the earlier values of x and gains the class scope from the join.
        assertEquals(Set.of(method, clazz), cow.getMappingTypes());
        // Wrapping an existing copy-on-write state gives a state equal to its current wrapped
        // state.
        assertEquals(cow.getWrapped(), CopyOnWriteAnalysisState.mk(cow));
    }
}
