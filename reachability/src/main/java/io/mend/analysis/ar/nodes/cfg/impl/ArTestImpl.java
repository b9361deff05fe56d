/*
 * A branch node on one identifier, which it makes its own child. The true and false targets are
 * not stored; each is looked up among the successors by the successor type attached to that edge.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArTest;

import lombok.Getter;

/**
 * A branch on an identifier; the branch targets are the successors connected as ON_TRUE and
 * ON_FALSE.
 */
public class ArTestImpl extends ArNodeImpl implements ArTest {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ArIdentifier testingIdentifier;

    public ArTestImpl(ArIdentifier testingIdentifier) {
        this.testingIdentifier = testingIdentifier;
        testingIdentifier.setParent(this);
    }

    @Override
    public ArNode getOnTrueNode() {
        return mkSuccessorOfTypeOrNull(SuccessorType.ON_TRUE);
    }

    @Override
    public ArNode getOnFalseNode() {
        return mkSuccessorOfTypeOrNull(SuccessorType.ON_FALSE);
    }

    private ArNode mkSuccessorOfTypeOrNull(SuccessorType type) {
        // Scans successors in order and returns the first whose edge types include the requested
        // one, or null if none does; if two successors carry the same type, only the first is
        // returned.
        return getSuccessors().stream().filter(s -> getSuccessorTypes(s).contains(type)).findFirst().orElse(null);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return "test " + testingIdentifier;
    }
}
