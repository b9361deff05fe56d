/*
 * Checks how a variable declaration stores its type names: sorted, detached from the caller's set,
 * and null when given null by either the constructor or the setter.
 */
package io.mend.analysis.ar.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArVariableDeclarationTest {
    @Test
    void typeFqnsAreASortedCopyAndNullStaysNull() {
        var fqns = new HashSet<>(Set.of("/ty:b", "/ty:a"));
        var declaration = new ArVariableDeclaration("x", 4, fqns, "1");
        // Adding to the caller's set after construction must not show up in the declaration's
        // names.
        fqns.add("/ty:c");
        assertEquals(List.of("/ty:a", "/ty:b"), List.copyOf(declaration.getTypeFqnsOrNull()));

        declaration.setTypeFqnsOrNull(null);
        assertNull(declaration.getTypeFqnsOrNull());
        assertNull(new ArVariableDeclaration("y", 0, null, null).getTypeFqnsOrNull());
    }
}
