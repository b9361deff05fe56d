/*
 * Models an assignment node of the control-flow graph, holding both sides and a flag for
 * assignments whose right side is an import. The constructors make this node the parent of each
 * side, so an identifier inside either side can walk up its parents to find this node as its
 * statement.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;

import lombok.Getter;

/**
 * An assignment; both sides are parented to it.
 */
public class ArAssignmentImpl extends ArNodeImpl implements ArAssignment {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ArNode lhs;

    @Getter
    private final ArNode rhs;

    /**
     * True if the right-hand side is an import.
     */
    @Getter
    private final boolean importAssignment;

    public ArAssignmentImpl(ArNode lhs, ArNode rhs) {
        this(lhs, rhs, false);
    }

    public ArAssignmentImpl(ArNode lhs, ArNode rhs, boolean isImportAssignment) {
        this.lhs = lhs;
        this.rhs = rhs;
        this.importAssignment = isImportAssignment;
        // A null side fails here with a NullPointerException, so both sides are required.
        lhs.setParent(this);
        rhs.setParent(this);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return lhs + " = " + rhs;
    }
}
