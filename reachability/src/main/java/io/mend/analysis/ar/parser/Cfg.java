package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArNoop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

/**
 * A CFG fragment: an entry node and the live exits, the nodes where control falls out of the
 * fragment normally. Further nodes are appended after the live exits.
 */
public class Cfg {

    @Getter
    private final ArNode entry;

    /**
     * Mutable; callers add exits to it directly.
     */
    @Getter
    private final Set<ArNode> liveExits = new LinkedHashSet<>();

    private Cfg(ArNode entry) {
        this.entry = entry;
    }

    /**
     * A fragment with that entry and no live exits yet.
     */
    public static Cfg mkNotFallingThrough(ArNode entry) {
        return new Cfg(entry);
    }

    /**
     * Connects every live exit to node, which then is the only live exit.
     */
    public void add(ArNode node) {
        // Connects the exits before replaceExitsBy, which clears the set this loop reads.
        liveExits.forEach(exit -> exit.connect(node));
        replaceExitsBy(node);
    }

    /**
     * Makes node the only live exit, without wiring anything.
     */
    public void replaceExitsBy(ArNode node) {
        liveExits.clear();
        liveExits.add(node);
    }

    /**
     * Bypasses each reachable noop other than the entry and the live exits, linking its
     * predecessors to its successors with the edge types they had to the noop, and then unlinks
     * the reachable nodes from predecessors not reachable from the entry.
     */
    public void cleanOutNoopsAndUnreachableNodes() {
        // The list is built once, before any bypass, so rewiring inside the loop does not change
        // which nodes are visited.
        for (ArNode node : mkFwdReachableNodes()) {
            // A noop that is its own successor is left in place, since bypassing it would
            // reconnect it to itself.
            if (node instanceof ArNoop && node != entry && !liveExits.contains(node) && !node.getSuccessors().contains(node)) {
                bypass(node);
            }
        }
        // Recomputed because the bypasses changed the edges. The set gives fast membership checks.
        Set<ArNode> reachable = new HashSet<>(mkFwdReachableNodes());
        for (ArNode node : reachable) {
            // Copied because the loop removes predecessors of node while it iterates.
            for (ArNode pred : List.copyOf(node.getPredecessors())) {
                if (!reachable.contains(pred)) {
                    node.removeFromPredecessors(pred);
                    pred.removeFromSuccessors(node);
                }
            }
        }
    }

    private static void bypass(ArNode noop) {
        List<ArNode> successors = List.copyOf(noop.getSuccessors());
        for (ArNode pred : List.copyOf(noop.getPredecessors())) {
            // Read before the edge is removed, so its types can be carried over to the new edges.
            Set<ArNode.SuccessorType> types = pred.getSuccessorTypes(noop);
            pred.removeFromSuccessors(noop);
            successors.forEach(succ -> pred.connect(succ, types));
        }
        successors.forEach(succ -> succ.removeFromPredecessors(noop));
        noop.clearPredecessors();
        noop.clearSuccessors();
    }

    /**
     * Appends each node reachable from the entry once, breadth-first in successor order.
     */
    public void fillInFwdReachableNodes(Collection<ArNode> accu) {
        accu.addAll(mkFwdReachableNodes());
    }

    private List<ArNode> mkFwdReachableNodes() {
        Set<ArNode> seen = new HashSet<>();
        List<ArNode> result = new ArrayList<>();
        ArrayDeque<ArNode> work = new ArrayDeque<>();
        work.add(entry);
        while (!work.isEmpty()) {
            ArNode node = work.poll();
            // seen.add is false for a node already taken, so cycles end and a node queued twice is
            // listed once.
            if (seen.add(node)) {
                result.add(node);
                work.addAll(node.getSuccessors());
            }
        }
        return result;
    }
}
