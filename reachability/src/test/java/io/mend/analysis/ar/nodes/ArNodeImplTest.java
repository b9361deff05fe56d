/*
 * Tests the basic node layer: edges between nodes, edge types on test branches, CFG cleanup,
 * creation-order ids and parent links. connect updates both ends, while addToSuccessors,
 * removeFromPredecessors and setSuccessors each change one side only. This shows which calls keep
 * the graph consistent in both directions. Parent links decide the containing type, file,
 * language, qualified name and declaration lists.
 */
package io.mend.analysis.ar.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArTestImpl;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.analysis.ar.parser.Cfg;
import io.mend.core.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArNodeImplTest {

    @Test
    void connectLinksBothDirectionsWhileTheOtherEdgeMethodsChangeOneSide() {
        ArNode a = new ArNoopImpl();
        ArNode b = new ArNoopImpl();
        ArNode c = new ArNoopImpl();

        a.connect(b);
        // A null target is ignored rather than added.
        a.connect(null);
        assertEquals(Set.of(b), a.getSuccessors());
        assertEquals(Set.of(a), b.getPredecessors());

        // Only a's side changes; c does not get a as a predecessor.
        a.addToSuccessors(c);
        a.addToSuccessors((ArNode) null);
        assertEquals(Set.of(b, c), a.getSuccessors());
        assertTrue(c.getPredecessors().isEmpty());

        // Removing a from b's predecessors leaves a's successor set unchanged.
        b.removeFromPredecessors(a);
        assertEquals(Set.of(b, c), a.getSuccessors());
        assertTrue(b.getPredecessors().isEmpty());

        // The argument is copied, so later changes of the live set it came from do not leak.
        c.setSuccessors(a.getSuccessors());
        a.clearSuccessors();
        assertEquals(Set.of(b, c), c.getSuccessors());
        assertTrue(a.getSuccessors().isEmpty());
    }

    @Test
    void edgeTypesTellTheBranchesOfATestApartAndGoWithTheirEdge() {
        ArTestImpl test = new ArTestImpl(new ArIdentifierImpl("cond"));
        ArNode onTrue = new ArNoopImpl();
        ArNode onFalse = new ArNoopImpl();
        // Each edge carries the types it was connected with, and getOnTrueNode and getOnFalseNode
        // read those types.
        test.connect(onTrue, Set.of(ArNode.SuccessorType.ON_TRUE));
        test.connect(onFalse, Set.of(ArNode.SuccessorType.ON_FALSE));

        assertSame(onTrue, test.getOnTrueNode());
        assertSame(onFalse, test.getOnFalseNode());
        assertEquals(Set.of(ArNode.SuccessorType.ON_FALSE), test.getSuccessorTypes(onFalse));
        assertEquals(Set.of(test), onFalse.getPredecessors());

        test.removeFromSuccessors(onFalse);
        // Reconnecting without types leaves the edge untyped, so the false branch is no longer
        // found.
        test.connect(onFalse);
        assertTrue(test.getSuccessorTypes(onFalse).isEmpty());
        assertNull(test.getOnFalseNode());
    }

    @Test
    void cleaningBypassesNoopsKeepingTheEdgeTypesAndUnlinksUnreachableNodes() {
        ArMethodImpl method = new ArMethodImpl("m");
        ArTestImpl test = new ArTestImpl(new ArIdentifierImpl("cond"));
        ArNode noop = new ArNoopImpl();
        ArNode unreachable = new ArNoopImpl();
        method.getEntryNode().connect(test);
        test.connect(noop, Set.of(ArNode.SuccessorType.ON_TRUE));
        test.connect(method.getExitNode(), Set.of(ArNode.SuccessorType.ON_FALSE));
        // Before cleaning, the true branch runs through the noop to exit, the false branch goes
        // straight to exit, and unreachable also points at exit.
        noop.connect(method.getExitNode());
        unreachable.connect(method.getExitNode());
        Cfg cfg = Cfg.mkNotFallingThrough(method.getEntryNode());
        cfg.getLiveExits().add(method.getExitNode());

        // The noop is bypassed and its ON_TRUE type moves onto the test's edge to exit. That edge
        // already carries ON_FALSE, so the two edges become one with both types.
        cfg.cleanOutNoopsAndUnreachableNodes();

        assertEquals(Set.of(method.getExitNode()), test.getSuccessors());
        assertEquals(Set.of(ArNode.SuccessorType.ON_TRUE, ArNode.SuccessorType.ON_FALSE),
                test.getSuccessorTypes(method.getExitNode()));
        assertEquals(Set.of(test), method.getExitNode().getPredecessors());
        // unreachable cannot be reached from entry, so its edge to exit is removed on both sides.
        assertTrue(unreachable.getSuccessors().isEmpty());
        List<ArNode> reachable = new ArrayList<>();
        cfg.fillInFwdReachableNodes(reachable);
        // Forward-reachable nodes come out in the order they are reached from entry.
        assertEquals(List.of(method.getEntryNode(), test, method.getExitNode()), reachable);
    }

    @Test
    void idsFollowCreationOrderAndParentsGiveContainmentFileAndLanguage() {
        ArFileImpl file = new ArFileImpl(Language.Python, "a.py");
        ArClassImpl arClass = new ArClassImpl("C");
        ArMethodImpl method = new ArMethodImpl("m");
        ArAssignmentImpl assignment = new ArAssignmentImpl(new ArIdentifierImpl("x"), new ArStringLiteralImpl("v"));
        // Ids grow with creation order, and natural ordering follows the ids, so the shuffled list
        // sorts back into creation order.
        assertTrue(0 <= file.getId() && file.getId() < arClass.getId() && arClass.getId() < method.getId());
        List<ArNode> nodes = new ArrayList<>(List.of(assignment, method, file, arClass));
        nodes.sort(null);
        assertEquals(List.of(file, arClass, method, assignment), nodes);

        arClass.setParent(file);
        method.setParent(arClass);
        assignment.setParent(method);
        ArNode lhs = assignment.getLhs();
        assertSame(method, lhs.getContainingType());
        assertSame(arClass, method.getContainingType());
        assertNull(file.getContainingType());
        assertSame(file, lhs.getArFileOrNull());
        assertEquals(Language.Python, lhs.getLanguage());
        // The qualified name joins the file path, the class name and the method name with dots.
        assertEquals("a.py.C.m", method.getFullyQualifiedName());
        assertEquals(List.of(method), arClass.getDeclarations());
        // The method finds itself under its own name.
        assertSame(method, method.getAccessibleType("m"));
        // Descendants include nodes at every level, down to both sides of the assignment.
        assertTrue(file.getDescendantsCopy().containsAll(List.of(arClass, method, assignment, lhs, assignment.getRhs())));
        assertEquals("ArMethodImpl{name='m', parent=C}", method.toString());

        // Reparenting takes the method out of the class's declarations and makes the file its
        // containing type.
        method.setParent(file);
        assertEquals(List.of(), arClass.getDeclarations());
        assertSame(file, method.getContainingType());
    }
}
