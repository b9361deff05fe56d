/*
 * Forms the base of every AR node: a process-wide counter assigns each node its id, and each node
 * keeps its parent and children, its positions, and ordered CFG edge sets with optional edge
 * kinds. setParent keeps the parent chain and the children lists in step by always storing impl
 * objects. Edge methods change only this node's sets, except connect, which also adds this node to
 * the successor's predecessors. Equality is identity extended to proxies over the same impl, and
 * hashing uses the id, which proxies share.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of all node implementations. Each node gets the next id of one process-wide counter, so ids
 * are non-negative and follow creation order. A node equals itself and every proxy over it.
 */
public abstract class ArNodeImpl implements ArNode {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every thread; ids start at 0 and each node takes the next one when its fields are
     * initialised.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    @Getter
    private final int id = NEXT_ID.getAndIncrement();

    /**
     * Always an impl object, so walks up the parent chain stay in the impl layer.
     */
    @Getter
    private ArNodeImpl parent;

    /**
     * Kept only by setParent on the child, so every element is an ArNodeImpl; getDescendantsCopy
     * relies on that cast.
     */
    private final List<ArNode> children = new ArrayList<>();

    @Getter
    @Setter
    private ArRange arRange;

    /**
     * When set, these override the range's ends; see getStartPosition.
     */
    private ArPosition startPositionOrNull;
    private ArPosition endPositionOrNull;

    /**
     * Insertion-ordered sets, so successors and predecessors iterate in the order they were added,
     * and adding the same node twice changes nothing.
     */
    private final Set<ArNode> successors = new LinkedHashSet<>();
    private final Set<ArNode> predecessors = new LinkedHashSet<>();
    /**
     * Holds edge kinds only for successors connected with a non-empty kind set. The removal,
     * clearing and replacing methods on successors keep these keys inside the successor set.
     */
    private final Map<ArNode, Set<SuccessorType>> successorTypes = new HashMap<>();
    private final Map<String, Object> languageSpecificData = new HashMap<>();

    @Override
    public ArType getContainingType() {
        // Starts at the parent, so a type returns its enclosing type and not itself.
        for (ArNode cur = parent; null != cur; cur = cur.getParent()) {
            if (cur instanceof ArType type) {
                return type;
            }
        }
        return null;
    }

    @Override
    public ArFile getArFileOrNull() {
        // Starts at this node, so a file returns itself.
        for (ArNode cur = this; null != cur; cur = cur.getParent()) {
            if (cur instanceof ArFile file) {
                return file;
            }
        }
        return null;
    }

    /**
     * The language of the enclosing nodes; types set their own on initialize.
     */
    @Override
    public Language getLanguage() {
        // Recurses up the parent chain and gives null at the root unless a subclass overrides it.
        return null == parent ? null : parent.getLanguage();
    }

    /**
     * An explicitly set position wins; otherwise the start of the range, if any.
     */
    @Override
    public ArPosition getStartPosition() {
        // With no explicit position and a range, this returns range.getStart(); with no explicit
        // position and no range it returns null.
        if (null != startPositionOrNull || null == arRange) {
            return startPositionOrNull;
        }
        return arRange.getStart();
    }

    @Override
    public ArPosition getEndPosition() {
        if (null != endPositionOrNull || null == arRange) {
            return endPositionOrNull;
        }
        return arRange.getEnd();
    }

    @Override
    public void setStartPosition(ArPosition position) {
        startPositionOrNull = position;
    }

    @Override
    public void setEndPosition(ArPosition position) {
        endPositionOrNull = position;
    }

    @Override
    public Set<ArNode> getSuccessors() {
        return successors;
    }

    @Override
    public Set<ArNode> getPredecessors() {
        return predecessors;
    }

    @Override
    public void addToSuccessors(ArNode successor) {
        if (null != successor) {
            successors.add(successor);
        }
    }

    @Override
    public void addToSuccessors(Collection<ArNode> successorsToAdd) {
        // Copied first, since the argument may be a live edge set that changes meanwhile.
        List.copyOf(successorsToAdd).forEach(this::addToSuccessors);
    }

    @Override
    public void addToPredecessors(ArNode predecessor) {
        if (null != predecessor) {
            predecessors.add(predecessor);
        }
    }

    @Override
    public void addToPredecessors(Collection<ArNode> predecessorsToAdd) {
        List.copyOf(predecessorsToAdd).forEach(this::addToPredecessors);
    }

    @Override
    public void removeFromSuccessors(ArNode successor) {
        // The edge's kinds go too, so reconnecting the same node later starts with no kinds.
        successors.remove(successor);
        successorTypes.remove(successor);
    }

    @Override
    public void removeFromPredecessors(ArNode predecessor) {
        predecessors.remove(predecessor);
    }

    @Override
    public void clearSuccessors() {
        successors.clear();
        successorTypes.clear();
    }

    @Override
    public void clearPredecessors() {
        predecessors.clear();
    }

    @Override
    public void setSuccessors(Collection<ArNode> newSuccessors) {
        // The copy is needed because the argument may be this node's own successor set. For
        // setSuccessors(getSuccessors()), clearing first would empty the argument and leave no
        // successors.
        List<ArNode> copy = new ArrayList<>(newSuccessors);
        successors.clear();
        copy.forEach(this::addToSuccessors);
        // Kinds of successors that remain are kept; kinds of dropped successors are removed.
        successorTypes.keySet().retainAll(successors);
    }

    @Override
    public void setPredecessors(Collection<ArNode> newPredecessors) {
        List<ArNode> copy = new ArrayList<>(newPredecessors);
        predecessors.clear();
        copy.forEach(this::addToPredecessors);
    }

    @Override
    public void connect(ArNode successor) {
        if (null != successor) {
            successors.add(successor);
            // The other side is updated through its own method, so a proxy passed as the successor
            // records the change itself.
            successor.addToPredecessors(this);
        }
    }

    @Override
    public void connect(ArNode successor, Set<SuccessorType> types) {
        connect(successor);
        // An empty kind set adds no entry. Repeated calls add their kinds to the ones already
        // recorded, so connecting once with ON_TRUE and once with ON_FALSE gives both.
        if (null != successor && !types.isEmpty()) {
            successorTypes.computeIfAbsent(successor, s -> EnumSet.noneOf(SuccessorType.class)).addAll(types);
        }
    }

    @Override
    public Set<SuccessorType> getSuccessorTypes(ArNode successor) {
        Set<SuccessorType> types = successorTypes.get(successor);
        // An immutable copy is returned, so callers cannot change the recorded kinds.
        return null == types ? Set.of() : Set.copyOf(types);
    }

    @Override
    public Object getLanguageSpecificDataOrNull(String key) {
        return languageSpecificData.get(key);
    }

    /**
     * Stores data of the node's language, such as a flag that a solver or binder reads, under key.
     */
    public void setLanguageSpecificData(String key, Object value) {
        languageSpecificData.put(key, value);
    }

    @Override
    public void setParent(ArNode newParent) {
        if (null != parent) {
            // Detaching from the old parent first keeps a node in only one children list.
            parent.children.remove(this);
        }
        // A proxy parent is replaced by its impl, so the parent chain and children lists hold only
        // impls.
        parent = null == newParent ? null : newParent.getArNodeImpl();
        if (null != parent) {
            parent.children.add(this);
        }
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        List<ArNode> result = new ArrayList<>();
        // Walks breadth-first and grows the list while iterating it: i = -1 adds the direct
        // children, then each index appends that node's children. For A with children [B, C],
        // where B has [D], the passes give [B, C], then [B, C, D]; C and D add nothing, and the
        // loop ends.
        for (int i = -1; i < result.size(); i++) {
            result.addAll(i < 0 ? children : ((ArNodeImpl) result.get(i)).children);
        }
        return result;
    }

    /**
     * The direct children, in the order they were parented.
     */
    protected List<ArNode> getChildren() {
        // A read-only view that also shows later reparenting.
        return Collections.unmodifiableList(children);
    }

    @Override
    public ArNodeImpl getArNodeImpl() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // The impl side of equality: a proxy counts as equal when it wraps this very object.
        return this == other || (other instanceof ArNodeProxy proxy && proxy.getArNodeImpl() == this);
    }

    @Override
    public int hashCode() {
        // Based on the id, which a proxy shares, so equal impl and proxy objects hash alike.
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
