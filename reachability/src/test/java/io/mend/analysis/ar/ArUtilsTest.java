/*
 * Tests the helpers that build AR statements, splice them into a method's control-flow graph, copy
 * them, clean out dummy nodes and trace temporaries back through their assignments. Most tests
 * start from a method whose graph goes straight from entry to exit and append statements before
 * the exit. They then check successor and predecessor sets in both directions, the statement list
 * and the string forms. The two static helpers are shared with DeadTmpVariableDeterminationTest.
 */
package io.mend.analysis.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArLongLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.analysis.ar.parser.Cfg;
import io.mend.analysis.intf.IFqnLanguageMatcher;
import io.mend.core.Language;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArUtilsTest {

    /** A method in a file whose CFG is entry -> exit. */
    static ArMethodImpl mkMethod(String name, String... params) {
        ArMethodImpl method = new ArMethodImpl(name, List.of(params));
        // The file parent gives the method a file and a language, which later lookups take from
        // it.
        method.setParent(new ArFileImpl(Language.Java, "src/" + name + ".java"));
        // The direct edge gives the exit a predecessor, so the first append has a node to insert
        // after.
        method.getEntryNode().connect(method.getExitNode());
        return method;
    }

    /** Inserts stmt right before the method's exit node. */
    static <N extends ArNode> N append(ArMethodImpl method, N stmt) {
        // The exit's single predecessor is the statement appended last, so repeated calls build a
        // chain in call order. If the exit had several predecessors, only the first in set
        // iteration order would be used.
        ArUtils.insertArStatementAfterPivot(stmt, method, method.getExitNode().getPredecessors().iterator().next());
        return stmt;
    }

    @Test
    void buildsAssignmentAndInvocationIntoTheCfgAndCopiesThemWithTheSameEdges() {
        ArMethodImpl method = mkMethod("m");
        // Each append places its statement between the previous statement and the exit.
        ArNode assignment = append(method, ArUtils.mkAssignment("x", new ArStringLiteralImpl("s")));
        ArNode call = append(method, ArUtils.mkMethodInvocation(
                ArUtils.mkMemberExpression(ArUtils.mkMemberExpression(ArUtils.mkIdentifier("x", null), "b", null), "foo", null),
                Arrays.asList(ArUtils.mkIdentifier("y", null), null)));

        // The statement list keeps creation order, with entry and exit first, not the order along
        // the graph.
        assertEquals(List.of(method.getEntryNode(), method.getExitNode(), assignment, call), method.getStatements());
        assertEquals(Set.of(assignment), method.getEntryNode().getSuccessors());
        assertEquals(Set.of(call), assignment.getSuccessors());
        assertEquals(Set.of(assignment), call.getPredecessors());
        assertEquals(Set.of(call), method.getExitNode().getPredecessors());
        assertEquals("x = \"s\"", assignment.toString());
        assertEquals("x.b.foo(y, null)", call.toString());
        // Appending also makes the method the call's containing type.
        assertSame(method, call.getContainingType());

        Map<ArNode, ArNode> copies = new HashMap<>();
        // mkCopy fills the map from each original node to its copy and reproduces only the edges
        // between nodes in the list.
        ArUtils.mkCopy(List.of(assignment, call), copies);
        ArNode assignmentCopy = copies.get(assignment);
        ArNode callCopy = copies.get(call);

        assertNotSame(assignment, assignmentCopy);
        assertNotSame(call, callCopy);
        assertEquals(assignment.toString(), assignmentCopy.toString());
        // the copy keeps receiver x.b and method name foo
        assertEquals("x.b.foo(y, null)", callCopy.toString());
        assertEquals(Set.of(callCopy), assignmentCopy.getSuccessors());
        assertEquals(Set.of(assignmentCopy), callCopy.getPredecessors());
        // Entry and exit were not copied, so the copies have no edges to them.
        assertTrue(assignmentCopy.getPredecessors().isEmpty());
        assertTrue(callCopy.getSuccessors().isEmpty());
    }

    @Test
    void cfgSurgeryRewiresBothDirections() {
        ArMethodImpl method = mkMethod("m");
        ArNode call = append(method, ArUtils.mkMethodInvocation(ArUtils.mkIdentifier("f", null), List.of()));
        ArNode first = ArUtils.mkAssignment("a", null);
        ArNode second = ArUtils.mkAssignment("b", null);
        first.connect(second);
        // The fragment starts at first and has second as its only live exit, so inserting it links
        // second to the node it goes before.
        Cfg fragment = Cfg.mkNotFallingThrough(first);
        fragment.getLiveExits().add(second);

        // The node's predecessors, here just entry, are rewired to first, and second is linked to
        // call: entry -> first -> second -> call.
        ArUtils.insertCfgBeforeArNode(fragment, call);

        assertEquals(Set.of(first), method.getEntryNode().getSuccessors());
        assertEquals(Set.of(method.getEntryNode()), first.getPredecessors());
        assertEquals(Set.of(call), second.getSuccessors());
        assertEquals(Set.of(second), call.getPredecessors());

        ArNode replacement = ArUtils.mkAssignment("c", null);
        // The replacement takes over second's incoming edges, but its fragment has no live exits.
        ArUtils.replaceInNeighbours(second, Cfg.mkNotFallingThrough(replacement));
        assertEquals(Set.of(replacement), first.getSuccessors());
        assertEquals(Set.of(first), replacement.getPredecessors());
        // Without live exits, nothing falls through to the old successor.
        assertTrue(call.getPredecessors().isEmpty());
    }

    @Test
    void nondeterministicAssignmentBranchesAndMergesAndCleaningDropsTheNoops() {
        ArMethodImpl method = new ArMethodImpl("m", List.of());
        method.setParent(new ArFileImpl(Language.Java, "src/m.java"));
        // The fragment is rooted at entry, and entry is also its live exit, so the added code
        // continues from there.
        Cfg cfg = Cfg.mkNotFallingThrough(method.getEntryNode());
        cfg.getLiveExits().add(method.getEntryNode());
        // Adds one assignment per value, 1 and 2, as alternative branches; the hook makes the
        // method the parent of each new statement.
        ArUtils.addCodeForNondeterministicAssignment("_ws_tmp_var_:ret",
                List.of(new ArLongLiteralImpl(1L), new ArLongLiteralImpl(2L)), stmt -> stmt.setParent(method), cfg);
        // Connecting the exit merges both branches into it.
        cfg.add(method.getExitNode());

        // Cleaning drops the dummy nodes and leaves four statements: entry, the assignments of 1
        // and 2, and exit.
        ArUtils.cleanOutDummyNodesAndPolishStatementList(method);

        List<ArNode> statements = method.getStatements();
        assertEquals(4, statements.size());
        ArNode one = statements.get(1);
        ArNode two = statements.get(2);
        assertEquals("_ws_tmp_var_:ret = 1", one.toString());
        assertEquals(Set.of(one, two), method.getEntryNode().getSuccessors());
        assertEquals(Set.of(one, two), method.getExitNode().getPredecessors());
        assertSame(method.getExitNode(), statements.get(3));
        assertTrue(ArUtils.thereIsMoreThanOneAssignmentToRetVar(method));

        // Both branches reach the exit, so the lookup finds both and no unique one.
        assertEquals(List.of(one, two), ArUtils.getAllReachingAssignmentsOrNull(
                "_ws_tmp_var_:ret", method.getExitNode().getPredecessors(), Language.Java));
        ArIdentifier use = ArUtils.mkIdentifier("_ws_tmp_var_:ret", null);
        ArNode useStmt = ArUtils.mkMethodInvocation(use, List.of());
        // The use is inserted before the exit, so both assignments reach it.
        ArUtils.insertCfgBeforeArNode(mkFragment(useStmt), method.getExitNode());
        useStmt.setParent(method);
        // Two reaching assignments mean there is no unique one, so the lookup gives null.
        assertNull(use.determineUniqueRelevantAssignmentOrNull());
        assertNull(ArUtils.getAllReachingAssignmentsOrNull("_ws_tmp_var_:ret", List.of(one), Language.Java));
    }

    private static Cfg mkFragment(ArNode node) {
        // Wraps one node as a fragment that is also its own live exit, so inserting it links it on
        // to the following node.
        Cfg cfg = Cfg.mkNotFallingThrough(node);
        cfg.getLiveExits().add(node);
        return cfg;
    }

    @Test
    void followsUniqueAssignmentsBackThroughTemporaries() {
        ArMethodImpl method = mkMethod("m");
        // The chain traced below is _ws_tmp_var_1 = os, then _ws_tmp_var_2 = _ws_tmp_var_1.path,
        // then a call of _ws_tmp_var_2 with the argument z.
        append(method, ArUtils.mkAssignment("_ws_tmp_var_1", ArUtils.mkIdentifier("os", null)));
        ArIdentifier tmp1 = ArUtils.mkIdentifier("_ws_tmp_var_1", null);
        append(method, ArUtils.mkAssignment("_ws_tmp_var_2", ArUtils.mkMemberExpression(tmp1, "path", null)));
        ArIdentifier tmp2 = ArUtils.mkIdentifier("_ws_tmp_var_2", null);
        ArIdentifier unassigned = ArUtils.mkIdentifier("z", null);
        ArMethodInvocation call = append(method, ArUtils.mkMethodInvocation(tmp2, List.of(unassigned)));
        IFqnLanguageMatcher matcher = new IFqnLanguageMatcher() {
            @Override
            public String normalizeToProtocolFqn(String fqn) {
                // The matcher's only change is turning '/' into '.', and the last check relies on
                // that.
                return fqn.replace('/', '.');
            }

            @Override
            public boolean isSomeArrayType(String typeFqn) {
                return false;
            }
        };

        StringBuilder fqn = new StringBuilder();
        // Resolution follows _ws_tmp_var_2 to its assignment, then _ws_tmp_var_1 to os, and
        // appends path, giving "os.path".
        assertTrue(ArUtils.resolveToRealFQNNameOrNull(tmp2, fqn, matcher));
        assertEquals("os.path", fqn.toString());
        // Tracing the temporary yields tmp1, the identifier object used inside the member
        // expression, not a new node.
        assertSame(tmp1, ArUtils.resolveTemporaryVariableToIdentifierOrNull(tmp2));
        // An argument's statement is the invocation that holds it.
        assertSame(call, unassigned.getStatementOrNull());
        // z has no assignment in the method, and resolving it returns false.
        assertFalse(ArUtils.resolveToRealFQNNameOrNull(unassigned, new StringBuilder(), matcher));

        StringBuilder dotted = new StringBuilder();
        // An identifier that sits in no statement still resolves, and the result passes through
        // the matcher, so "a/b" becomes "a.b".
        assertTrue(ArUtils.resolveToRealFQNNameOrNull(ArUtils.mkIdentifier("a/b", null), dotted, matcher));
        assertEquals("a.b", dotted.toString());
    }
}
