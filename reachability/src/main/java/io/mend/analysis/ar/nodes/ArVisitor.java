package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * A visitor over AR nodes: T is the result, R an extra argument. Each node's accept calls the
 * overload of its kind; the specific overloads fall back to visit(ArNode, R).
 */
public interface ArVisitor<T, R> {

    /**
     * The only abstract method; every specific overload falls back here, so a visitor overrides
     * only the kinds it handles.
     */
    T visit(ArNode node, R data);

    default T visit(ArAssignment assignment, R data) {
        // The cast selects the general overload; without it this method would call itself.
        return visit((ArNode) assignment, data);
    }

    default T visit(ArImport importNode, R data) {
        return visit((ArNode) importNode, data);
    }

    default T visit(ArMethodInvocation methodInvocation, R data) {
        return visit((ArNode) methodInvocation, data);
    }

    default T visit(ArIdentifier identifier, R data) {
        return visit((ArNode) identifier, data);
    }

    default T visit(ArLiteral<?> literal, R data) {
        return visit((ArNode) literal, data);
    }

    default T visit(ArMemberExpression memberExpression, R data) {
        return visit((ArNode) memberExpression, data);
    }

    default T visit(ArTest test, R data) {
        return visit((ArNode) test, data);
    }

    default T visit(ArNoop noop, R data) {
        return visit((ArNode) noop, data);
    }

    /**
     * Visits every CFG node of type once, breadth-first from its entry node in successor order.
     */
    default void bfsVisitAllStatements(ArType type, R data) {
        Set<ArNode> seen = new HashSet<>();
        ArrayDeque<ArNode> work = new ArrayDeque<>();
        work.add(type.getEntryNode());
        while (!work.isEmpty()) {
            ArNode node = work.poll();
            // The seen set stops CFG loops and visits a node reached by several edges once.
            if (seen.add(node)) {
                node.accept(this, data);
                // Nodes that cannot be reached from the entry node are never visited.
                work.addAll(node.getSuccessors());
            }
        }
    }
}
