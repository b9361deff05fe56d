package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A node of the AR program model: a type, a CFG node or an expression.
 * Ids are non-negative and creation-ordered, and they give the natural order.
 * The addTo.../removeFrom.../clear.../set... edge methods change this node's side only, while
 * connect links both directions.
 */
public interface ArNode extends Comparable<ArNode>, Serializable {

    /**
     * The kind of a CFG edge; a test node tells its branches apart by these.
     */
    enum SuccessorType {
        /**
         * The types of one edge are kept as a set, so an edge may carry both.
         */
        ON_TRUE,
        ON_FALSE
    }

    /**
     * Non-negative and unique per node; a proxy reports the id of its impl.
     */
    int getId();

    /**
     * The nearest enclosing type, or null above the file.
     */
    ArType getContainingType();

    /**
     * Null when neither this node nor any enclosing node is an ArFile.
     */
    ArFile getArFileOrNull();

    /**
     * Null for a node without a parent unless its class sets its own.
     */
    Language getLanguage();

    ArPosition getStartPosition();

    ArPosition getEndPosition();

    void setStartPosition(ArPosition position);

    void setEndPosition(ArPosition position);

    /**
     * Start and end positions fall back to this range when not set explicitly.
     */
    ArRange getArRange();

    /**
     * The live set of successors, so changes to it change this node.
     */
    Set<ArNode> getSuccessors();

    /**
     * The live set of predecessors, so changes to it change this node.
     */
    Set<ArNode> getPredecessors();

    /**
     * A null successor is ignored.
     */
    void addToSuccessors(ArNode successor);

    /**
     * The collection is copied before adding, so it may be a live edge set.
     */
    void addToSuccessors(Collection<ArNode> successors);

    /**
     * A null predecessor is ignored.
     */
    void addToPredecessors(ArNode predecessor);

    void addToPredecessors(Collection<ArNode> predecessors);

    /**
     * Also drops the types of the removed edge.
     */
    void removeFromSuccessors(ArNode successor);

    void removeFromPredecessors(ArNode predecessor);

    /**
     * Also drops all edge types.
     */
    void clearSuccessors();

    void clearPredecessors();

    /**
     * Replaces all successors by a copy of the given ones.
     */
    void setSuccessors(Collection<ArNode> successors);

    /**
     * Replaces all predecessors by a copy of the given ones.
     */
    void setPredecessors(Collection<ArNode> predecessors);

    /**
     * Makes successor a successor of this node and this node a predecessor of it; null is ignored.
     */
    void connect(ArNode successor);

    /**
     * Like connect(ArNode), and records the types of the edge.
     */
    void connect(ArNode successor, Set<SuccessorType> successorTypes);

    /**
     * The types of the edge to successor; empty when it has none.
     */
    Set<SuccessorType> getSuccessorTypes(ArNode successor);

    /**
     * Null for a root node.
     */
    ArNode getParent();

    /**
     * Also registers this node as a child of parent.
     */
    void setParent(ArNode parent);

    /**
     * A fresh list of all direct and indirect children.
     */
    List<ArNode> getDescendantsCopy();

    /**
     * The language-specific data stored under key by the code that built the node, or null.
     */
    Object getLanguageSpecificDataOrNull(String key);

    /**
     * The node as code text.
     */
    default String toCode() {
        return toString();
    }

    <T, R> T accept(ArVisitor<T, R> visitor, R data);

    /**
     * The implementation object behind this node: the node itself, or the impl a proxy wraps.
     */
    ArNodeImpl getArNodeImpl();

    @Override
    default int compareTo(ArNode other) {
        // Orders by id alone, so a node and a proxy over it compare as 0, which agrees with
        // equals.
        return Integer.compare(getId(), other.getId());
    }
}
