/*
 * Builds class C holding method m(a, b, c) with varargs rest and a nested method inner(c), then
 * checks what initialize derives: which parameters m's body writes, the scope each written
 * identifier resolves to, and the parameter and containment queries.
 */
package io.mend.analysis.ar.nodes.type.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.core.Language;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ArMethodImplTest {

    @Test
    void initializeFindsTheParametersWrittenInTheBodyByTheirScope() {
        ArFileImpl file = new ArFileImpl(Language.Java, "src/C.java");
        ArClassImpl arClass = new ArClassImpl("C");
        arClass.setParent(file);
        ArMethodImpl method = new ArMethodImpl("m", List.of("a", "b", "c"));
        method.setParent(arClass);
        // setVarargs adds rest to what getAllParameters returns, as checked below alongside the
        // three named parameters.
        method.setVarargs("rest");
        ArMethodImpl inner = new ArMethodImpl("inner", List.of("c"));
        inner.setParent(method);

        ArIdentifier bInBody = ArUtils.mkIdentifier("b", null);
        // Writes a directly, writes a field of b, which still counts b as reassigned, and writes
        // local, which is not a parameter and must not appear in the result.
        ArNode[] body = {
                ArUtils.mkAssignment("a", null),
                ArUtils.mkAssignment(ArUtils.mkMemberExpression(bInBody, "f", null), null),
                ArUtils.mkAssignment("local", null),
        };
        // Chains the body from entry to exit so the statements sit on m's control flow path;
        // hasTrivialCfg is then expected to be false.
        ArNode last = method.getEntryNode();
        for (ArNode stmt : body) {
            stmt.setParent(method);
            last.connect(stmt);
            last = stmt;
        }
        last.connect(method.getExitNode());
        // c is written only in the inner method, where it is the inner method's own parameter.
        ArAssignment writeInInner = ArUtils.mkAssignment(ArUtils.mkIdentifier("c", null), null);
        writeInInner.setParent(inner);
        inner.getEntryNode().connect(writeInInner);

        // Before initialize the set is empty, so only that call fills it.
        assertTrue(method.getParamsEverReassignedInBody().isEmpty());
        method.initialize(Language.Java);

        assertEquals(Set.of("a", "b"), method.getParamsEverReassignedInBody());
        assertSame(method, bInBody.getScopeOrNull());
        // The write of c resolves to inner, so c stays out of m's result even though m also has a
        // parameter c.
        assertSame(inner, ((ArIdentifier) writeInInner.getLhs()).getScopeOrNull());
        assertEquals(Set.of("a", "b", "c", "rest"),
                method.getAllParameters().stream().map(DataInstance::getName).collect(Collectors.toSet()));
        assertTrue(method.isClassMethod());
        assertTrue(method.isInstanceMethod());
        assertFalse(method.hasTrivialCfg());
        assertTrue(inner.getContainingMethodNames().contains("m"));
        assertEquals(Set.of("C"), inner.getContainingClassNames());
    }
}
