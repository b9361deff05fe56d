/*
 * Wraps a node impl so that every change goes through the proxy and is followed by a report of the
 * node's file to the ArFileCache singleton. Reads, including the live edge sets and the parent,
 * come straight from the impl, and no read makes a report. Identity is that of the impl: the same
 * id, hash and string, and equality with any node backed by the same impl. Each mutator first
 * calls the impl and then reportChange(), so the report sees the state after the change.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A view of a node impl. Every getter reads from the impl; every change is written to the impl and
 * then the impl's file is reported to ArFileCache. The edge sets are the impl's live sets. A proxy
 * has its impl's id and equals its impl.
 */
public abstract class ArNodeProxy implements ArNode {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed for the life of the proxy; all of its state lives here.
     */
    private final ArNodeImpl arNodeImpl;

    protected ArNodeProxy(ArNodeImpl arNodeImpl) {
        this.arNodeImpl = arNodeImpl;
    }

    @Override
    public ArNodeImpl getArNodeImpl() {
        return arNodeImpl;
    }

    /**
     * Reports the impl's file to ArFileCache; called after each change.
     */
    protected void reportChange() {
        // The file is looked up after the change, so a reparenting reports the file the node is in
        // now. It may be null for a node with no file above it, and it is passed on as it is.
        ArFileCache.getInstance().update(arNodeImpl.getArFileOrNull());
    }

    @Override
    public int getId() {
        return arNodeImpl.getId();
    }

    @Override
    public ArType getContainingType() {
        return arNodeImpl.getContainingType();
    }

    @Override
    public ArFile getArFileOrNull() {
        return arNodeImpl.getArFileOrNull();
    }

    @Override
    public Language getLanguage() {
        return arNodeImpl.getLanguage();
    }

    @Override
    public Object getLanguageSpecificDataOrNull(String key) {
        return arNodeImpl.getLanguageSpecificDataOrNull(key);
    }

    @Override
    public ArPosition getStartPosition() {
        return arNodeImpl.getStartPosition();
    }

    @Override
    public ArPosition getEndPosition() {
        return arNodeImpl.getEndPosition();
    }

    @Override
    public void setStartPosition(ArPosition position) {
        arNodeImpl.setStartPosition(position);
        // Reports only after the write, so the change is already in the impl when the cache is
        // told.
        reportChange();
    }

    @Override
    public void setEndPosition(ArPosition position) {
        arNodeImpl.setEndPosition(position);
        reportChange();
    }

    @Override
    public ArRange getArRange() {
        return arNodeImpl.getArRange();
    }

    @Override
    public Set<ArNode> getSuccessors() {
        // The impl's live set: changes made directly on it reach the impl but make no report.
        return arNodeImpl.getSuccessors();
    }

    @Override
    public Set<ArNode> getPredecessors() {
        return arNodeImpl.getPredecessors();
    }

    @Override
    public void addToSuccessors(ArNode successor) {
        arNodeImpl.addToSuccessors(successor);
        reportChange();
    }

    @Override
    public void addToSuccessors(Collection<ArNode> successors) {
        arNodeImpl.addToSuccessors(successors);
        reportChange();
    }

    @Override
    public void addToPredecessors(ArNode predecessor) {
        arNodeImpl.addToPredecessors(predecessor);
        reportChange();
    }

    @Override
    public void addToPredecessors(Collection<ArNode> predecessors) {
        arNodeImpl.addToPredecessors(predecessors);
        reportChange();
    }

    @Override
    public void removeFromSuccessors(ArNode successor) {
        arNodeImpl.removeFromSuccessors(successor);
        reportChange();
    }

    @Override
    public void removeFromPredecessors(ArNode predecessor) {
        arNodeImpl.removeFromPredecessors(predecessor);
        reportChange();
    }

    @Override
    public void clearSuccessors() {
        arNodeImpl.clearSuccessors();
        reportChange();
    }

    @Override
    public void clearPredecessors() {
        arNodeImpl.clearPredecessors();
        reportChange();
    }

    @Override
    public void setSuccessors(Collection<ArNode> successors) {
        arNodeImpl.setSuccessors(successors);
        reportChange();
    }

    @Override
    public void setPredecessors(Collection<ArNode> predecessors) {
        arNodeImpl.setPredecessors(predecessors);
        reportChange();
    }

    @Override
    public void connect(ArNode successor) {
        // The impl also calls the successor's addToPredecessors. If the successor is a proxy, that
        // call reports the successor's file, and this line then reports this node's file.
        arNodeImpl.connect(successor);
        reportChange();
    }

    @Override
    public void connect(ArNode successor, Set<SuccessorType> successorTypes) {
        arNodeImpl.connect(successor, successorTypes);
        reportChange();
    }

    @Override
    public Set<SuccessorType> getSuccessorTypes(ArNode successor) {
        return arNodeImpl.getSuccessorTypes(successor);
    }

    @Override
    public ArNode getParent() {
        // Always an impl, never a proxy, because the impl stores its parent that way.
        return arNodeImpl.getParent();
    }

    @Override
    public void setParent(ArNode parent) {
        // A single report follows, made for the file the node belongs to after the move.
        arNodeImpl.setParent(parent);
        reportChange();
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        return arNodeImpl.getDescendantsCopy();
    }

    @Override
    public boolean equals(Object other) {
        // Matches both proxies and impls backed by the same impl, in line with ArNodeImpl.equals.
        return other instanceof ArNode node && node.getArNodeImpl() == arNodeImpl;
    }

    @Override
    public int hashCode() {
        // Taken from the impl so that equal proxies and impls share a hash.
        return arNodeImpl.hashCode();
    }

    @Override
    public String toString() {
        return arNodeImpl.toString();
    }
}
