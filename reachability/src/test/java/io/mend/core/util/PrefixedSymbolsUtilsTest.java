/*
 * Checks helpers for symbols built from `/prefix:name` fragments: finding containing symbols by
 * prefix, counting, reading and cutting fragments from either end, and building and classifying
 * external and root symbols.
 */
package io.mend.core.util;

import static io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix.FILE;
import static io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix.FUNCTION;
import static io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix.MACRO;
import static io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix.TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PrefixedSymbolsUtilsTest {
    /**
     * Three fragments: a file, then a function, then a nested function.
     */
    private static final String SYMBOL = "/fi:foo_file/fu:foo_func/fu:foo";

    @Test
    void containingSymbolIsTheClosestMatchingAncestorOrSelf() {
        assertEquals("/fi:foo_file", PrefixedSymbolsUtils.getContainingFileSymbolOrNull(SYMBOL));
        // The symbol's own last fragment is a function, so the symbol itself is the closest match.
        assertEquals(SYMBOL, PrefixedSymbolsUtils.getContainingSymbolOrNull(SYMBOL, Set.of(FUNCTION, TYPE)));
        // No fragment carries the macro prefix, so there is no container.
        assertNull(PrefixedSymbolsUtils.getContainingSymbolOrNull(SYMBOL, MACRO));
    }

    @Test
    void fragmentsAreReadAndCutFromBothEnds() {
        assertEquals(3, PrefixedSymbolsUtils.fragmentsCount(SYMBOL));
        assertEquals("foo", PrefixedSymbolsUtils.getLastFragmentNameOrNull(SYMBOL));
        assertEquals("/fi:foo_file", PrefixedSymbolsUtils.getFrontFragment(SYMBOL));
        assertEquals("/fi:foo_file/fu:foo_func", PrefixedSymbolsUtils.getFrontFragments(SYMBOL, 2));
        // Asking for more front fragments than exist returns the whole symbol.
        assertEquals(SYMBOL, PrefixedSymbolsUtils.getFrontFragments(SYMBOL, 5));
        assertEquals("/fu:foo", PrefixedSymbolsUtils.cutOffFrontFragments(SYMBOL, 2));
        // Cutting all three fragments leaves an empty string.
        assertEquals("", PrefixedSymbolsUtils.cutOffFrontFragments(SYMBOL, 3));
        assertEquals(FILE, PrefixedSymbolsUtils.getFrontFragmentPrefixOrNull(SYMBOL));
        assertTrue(PrefixedSymbolsUtils.isFrontFragmentOfName(SYMBOL, "foo_file"));
    }

    @Test
    void externalSymbolsLiveUnderTheExternalRoot() {
        var symbol = PrefixedSymbolsUtils.mkExternalSymbol("lib.a");
        // External names sit under the `/rt:external` root with an `ex:` prefix.
        assertEquals("/rt:external/ex:lib.a", symbol);
        assertTrue(PrefixedSymbolsUtils.isExternalSymbol(symbol));
        assertFalse(PrefixedSymbolsUtils.isInternalSymbol(symbol));
        assertTrue(PrefixedSymbolsUtils.isRootSymbol("/rt:internal"));
        // The external name splits on its dots, and each following fragment adds its name.
        assertEquals(List.of("lib", "a", "m"), PrefixedSymbolsUtils.getFqnComponents(symbol + "/fu:m"));
        assertTrue(PrefixedSymbolsUtils.isSymbol("/ty:x"));
        // A known prefix with an empty name is not a symbol.
        assertFalse(PrefixedSymbolsUtils.isSymbol("/ty:"));
        // An unknown prefix is not a symbol.
        assertFalse(PrefixedSymbolsUtils.isSymbol("/zz:x"));
    }
}
