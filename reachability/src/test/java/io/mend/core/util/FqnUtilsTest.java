/*
 * Checks string helpers for FQNs. Type arguments in angle brackets are stripped or split by
 * nesting level, and slash-separated prefixed components are split and rewritten. Supertypes are
 * collected through a stub symbol table, which returns data only from its supertype and
 * implicit-cast methods.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.core.ISymbolTable;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FqnUtilsTest {
    /** D extends B and C, both extend A, and A extends D again (a cycle); A casts implicitly to Z. */
    private static final Map<String, Set<String>> SUPERS =
            Map.of("D", Set.of("B<T>", "C"), "B", Set.of("A"), "C", Set.of("A"), "A", Set.of("D"));

    /**
     * Every method other than supertypes and implicit casts answers empty or false, so only those
     * two shape the closures below.
     */
    private static final ISymbolTable SYMBOL_TABLE = new ISymbolTable() {
        @Override public Set<String> getDirectSuperFqns(String fqn) { return SUPERS.getOrDefault(fqn, Set.of()); }
        @Override public Set<String> getImplicitCastTargetFqns(String fqn) { return "D".equals(fqn) ? Set.of("Z", "D") : Set.of(); }
        @Override public Set<String> resolveToTypeFqns(String contextFqn, String typeIdentifier) { return Set.of(); }
        @Override public Set<String> mkFieldTypeFqns(String ownerFqn, String fieldName, boolean includeSubtypes) { return Set.of(); }
        @Override public boolean isPresent(String fqn) { return false; }
        @Override public Set<String> getDirectSubclassFqnsForProjectTypeFqn(String fqn) { return Set.of(); }
        @Override public Set<Path> getPaths(String fqn) { return Set.of(); }
        @Override public Set<String> getSelfAndAllSubtypeFqns(String fqn) { return Set.of(); }
    };

    @Test
    void typeArgumentsAreCutAndSplitByBracketLevel() {
        // Nested brackets are removed as a whole, leaving the dotted parts around them.
        assertEquals("Foo.Bar", FqnUtils.removeTypeArgumentsFromFqn("Foo<A<B>>.Bar"));
        // Splits only at commas on bracket level 0, so `B<C,D>` stays one argument.
        assertEquals(List.of("A", "B<C,D>"), FqnUtils.extractTypeArgumentsFromFqnOrNull("M<A,B<C,D>>"));
        // An array suffix after the brackets gives null rather than the arguments.
        assertNull(FqnUtils.extractTypeArgumentsFromFqnOrNull("Foo<A>[]"));
        assertEquals(List.of("int", "List<long,char>"), FqnUtils.splitAtLevel0Commas("int,List<long,char>"));
        // Dots inside brackets are ignored, so the last usable dot is the one after `a`.
        assertEquals("a", FqnUtils.cutOffLastDotOrNull("a.B<c.D>"));
        // Keeps the first 3 dotted segments, which drops `Quux<X.Y>` entirely.
        assertEquals("java.foo.bar", FqnUtils.limitToSegments("java.foo.bar.Quux<X.Y>", 3));
    }

    @Test
    void slashComponentsSkipSlashesInsideTypeArguments() {
        // A slash inside brackets does not start a new component.
        assertEquals(List.of("/a", "/b<x/y>", "/c"), FqnUtils.splitIntoPrefixedComponents("/a/b<x/y>/c"));
        assertEquals("/b<x/y>/c", FqnUtils.cutOffFrontComponent("/a/b<x/y>/c"));
        // Returns the last component up to and including its colon.
        assertEquals("/LFoo:", FqnUtils.mkPfixOfLastComponentOrNull("/p:x/LFoo:bar"));
        // Drops the two-letter prefixes and the type arguments, then joins the names with dots.
        assertEquals("java.lang.Foo", FqnUtils.normalizeToProtocolFqn("/p:java/p:lang/c:Foo<T>"));
        // The inner `/c:` prefix is removed, but the brackets and `T` are kept.
        assertEquals("java.util.List<T>", FqnUtils.normalizeToProtocolFqnKeepingPointyBrackets("/p:java/p:util/c:List</c:T>"));
        // Only the last component's prefix is replaced, and `/a` stays as it is.
        assertEquals("/a/x:m", FqnUtils.replaceLastComponentPrefixBy("/a/c:m", "/x:"));
    }

    @Test
    void supertypeClosureSurvivesDiamondsAndCyclesAndMergesImplicitCasts() {
        // `D<X>` is looked up as `D`, and `B<T>` counts as `B`. The cycle back to `D` ends the
        // walk without adding `D` itself.
        assertEquals(Set.of("A", "B", "C"), FqnUtils.mkSupertypeFqns("D<X>", SYMBOL_TABLE, false));
        // With implicit casts on, `Z` is added, but the cast target `D` is left out because it is
        // the start type.
        assertEquals(Set.of("A", "B", "C", "Z"), FqnUtils.mkSupertypeFqns("D", SYMBOL_TABLE, true));
        // Without a symbol table there are no supertypes.
        assertEquals(Set.of(), FqnUtils.mkSupertypeFqns("D", null, true));
        // `A<Q>` matches the supertype `A` once its type arguments are ignored.
        assertTrue(FqnUtils.hasSupertypeFqnIn("D", List.of("A<Q>"), SYMBOL_TABLE));
        // `Z` is reachable only by an implicit cast of `D`, not from `B`, so it does not match.
        assertFalse(FqnUtils.hasSupertypeFqnIn("B", List.of("Z"), SYMBOL_TABLE));
        // A null table matches nothing, not even the direct supertype `A`.
        assertFalse(FqnUtils.hasSupertypeFqnIn("B", List.of("A"), null));
    }
}
