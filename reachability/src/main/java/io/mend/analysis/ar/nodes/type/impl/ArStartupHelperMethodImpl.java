package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import lombok.Getter;

/**
 * A made-up method, declared in a helper file, that calls an entry point after the types it
 * depends on; its CFG is one straight chain of calls.
 */
public class ArStartupHelperMethodImpl extends ArMethodImpl implements ArStartupHelperMethod {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ArType realEntry;

    public ArStartupHelperMethodImpl(String name, ArType realEntry, ArFileImpl helperFile) {
        super(name);
        this.realEntry = realEntry;
        // Made a child of the helper file, which becomes its containing type.
        setParent(helperFile);
    }

    /**
     * Drops noops and unreachable nodes of the call chain and makes the statement list the nodes
     * reachable from the entry, in CFG order.
     */
    public void connectPartsAndJoinNodes() {
        // Call this once the call chain is fully linked; before that, the reachable part is
        // incomplete.
        ArUtils.cleanOutDummyNodesAndPolishStatementList(this);
    }
}
