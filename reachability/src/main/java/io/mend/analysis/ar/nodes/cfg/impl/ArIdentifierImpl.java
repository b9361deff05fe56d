package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

/**
 * A named variable reference inside a statement of a type.
 */
public class ArIdentifierImpl extends ArNodeImpl implements ArIdentifier {
    private static final long serialVersionUID = 1L;

    @Getter
    private final String name;

    @Getter
    private SymtabKind symtabKindOrNull;

    public ArIdentifierImpl(String name) {
        this.name = name;
    }

    public ArIdentifierImpl(String name, ArRange rangeOrNull) {
        this(name);
        setArRange(rangeOrNull);
    }

    public void setSymtabKind(SymtabKind kind) {
        symtabKindOrNull = kind;
    }

    /**
     * The nearest type, from the containing type outwards, that declares the name as a variable or
     * takes it as a parameter.
     */
    @Override
    public ArType getScopeOrNull() {
        // A parameter is matched by equality with a data instance built from the name alone.
        DataInstance asParameter = DataInstance.mkDataInstance(name);
        // Searching outwards from the containing type lets an inner declaration hide an outer one
        // of the same name.
        for (ArType type = getContainingType(); null != type; type = type.getContainingType()) {
            if (null != type.getArVariableDeclarationFromScope(name) || type.getAllParameters().contains(asParameter)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Walks every CFG path backwards from the statement. Each path must end in an assignment to
     * the same variable, and all of them in the same one; a path that reaches the start, or an
     * invocation writing the variable, gives null.
     */
    @Override
    public ArAssignment determineUniqueRelevantAssignmentOrNull() {
        ArNode stmt = getStatementOrNull();
        // With no predecessors there is no path to search, so no assignment can be unique.
        if (null == stmt || stmt.getPredecessors().isEmpty()) {
            return null;
        }
        Set<ArAssignment> found = new HashSet<>();
        Set<ArNode> seen = new HashSet<>();
        ArrayDeque<ArNode> work = new ArrayDeque<>(stmt.getPredecessors());
        while (!work.isEmpty()) {
            ArNode node = work.poll();
            // The seen set keeps loops in the CFG from being walked forever.
            if (!seen.add(node)) {
                continue;
            }
            if (node instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier lhs
                    && ArUtils.areIdentifiersWithSameMemoryLocation(lhs, this)) {
                found.add(assignment);
                // An assignment ends its path, because any earlier write on that path is
                // overwritten by it.
                continue;
            }
            if (node instanceof ArInvocation invocation && null != invocation.getIdentifierForResultOrNull()
                    && ArUtils.areIdentifiersWithSameMemoryLocation(invocation.getIdentifierForResultOrNull(), this)) {
                // An invocation that writes the variable leaves its value unknown, so no
                // assignment can be unique.
                return null;
            }
            if (node.getPredecessors().isEmpty()) {
                // A path with no assignment on it reaches a node without predecessors, and then
                // the value is not fixed.
                return null;
            }
            work.addAll(node.getPredecessors());
        }
        // For example, x = 1 on one branch and x = 2 on the other give two found assignments, and
        // so null.
        return 1 == found.size() ? found.iterator().next() : null;
    }

    /**
     * The ancestor (or this) whose parent is a type.
     */
    @Override
    public ArNode getStatementOrNull() {
        ArNode cur = this;
        // This stops at the node directly under a type, which is the statement.
        while (null != cur.getParent() && !(cur.getParent() instanceof ArType)) {
            cur = cur.getParent();
        }
        // A chain that never reaches a type gives null.
        return null == cur.getParent() ? null : cur;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return name;
    }
}
