package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The solver's pending work, as one level per analysed context: a type entered with an entry
 * state. A level holds its pending nodes in id order and the invocations (with their levels) that
 * called it, so that a summary made at its exit reaches those callers. Levels with pending nodes
 * are polled depth-first (the newest first), or in the order they got work when the configuration
 * manages them as a queue.
 */
public class WorkList<V extends Serializable> {

    /**
     * The pending work of one type entered with one entry state; levels are equal only to
     * themselves.
     */
    public static class WorkListLevel<V extends Serializable> {
        public final AnalysisState<V> stateAtEntry;
        private final int callDepth;
        /**
         * Pending nodes are kept in their natural order, and a node that is already pending is not
         * added again.
         */
        private final TreeSet<ArNode> pendingNodes = new TreeSet<>();
        /**
         * Registration order is kept. A caller level is held once per invocation, however often
         * the same call is pushed.
         */
        private final Map<ArInvocation, Set<WorkListLevel<V>>> callers = new LinkedHashMap<>();

        private WorkListLevel(AnalysisState<V> stateAtEntry, int callDepth) {
            this.stateAtEntry = stateAtEntry;
            this.callDepth = callDepth;
        }
    }

    /**
     * Levels are keyed by type and then by entry state, and none is ever removed. A later push
     * with the same pair reuses the level with its original depth and callers.
     */
    private final Map<ArType, Map<AnalysisState<V>, WorkListLevel<V>>> levels = new HashMap<>();
    /**
     * Holds exactly the levels that have pending nodes, each level once.
     */
    private final Deque<WorkListLevel<V>> levelsWithPendingNodes = new ArrayDeque<>();
    private final int maxWorkListLevelCallDepth;
    private final boolean levelsManagedAsQueue;
    private WorkListLevel<V> lastPolledLevelOrNull;
    /**
     * Always equals the sum of the pendingNodes sizes over all levels.
     */
    private int size;

    /**
     * A maxWorkListLevelCallDepth of 0 or less leaves the depth of calls unlimited.
     */
    public WorkList(HeuristicLimits heuristicLimits) {
        this.maxWorkListLevelCallDepth = heuristicLimits.getMaxWorkListLevelCallDepth();
        this.levelsManagedAsQueue = Configuration.getInstance().isWorklistLevelManagedAsQueueRatherThanStack();
    }

    public boolean isEmpty() {
        return 0 == size;
    }

    /**
     * The number of pending nodes over all levels.
     */
    public int size() {
        return size;
    }

    /**
     * Takes the next node of the current level and returns it with the level's entry state.
     */
    public Pair<ArNode, AnalysisState<V>> poll() {
        // Must not be called when empty, because getFirst throws on an empty deque.
        WorkListLevel<V> level = levelsWithPendingNodes.getFirst();
        ArNode node = level.pendingNodes.pollFirst();
        size--;
        // A level leaves the deque only when it has no pending nodes left. In stack mode, a level
        // that becomes active later is placed in front of it.
        if (level.pendingNodes.isEmpty()) {
            levelsWithPendingNodes.removeFirst();
        }
        // This is set even when the level has just drained, so its callers can still be reached
        // once its last node has been handled.
        lastPolledLevelOrNull = level;
        return Pair.of(node, level.stateAtEntry);
    }

    public boolean push(Pair<ArNode, AnalysisState<V>> item) {
        return push(item, null, null);
    }

    /**
     * Adds the node to the level of its type and entry state. With an invocation, the node is the
     * entry of a called type: its level, one call deeper than the last polled one, records the
     * invocation with the last polled level as caller; a new level deeper than the limit is
     * refused, and false is returned. With a caller level, the node is a successor of an
     * invocation in that level.
     */
    public boolean push(Pair<ArNode, AnalysisState<V>> item,
                        Pair<ArInvocation, AnalysisState<V>> invocationAndCallerStateAtEntryOrNull,
                        WorkListLevel<V> callerLevelOrNull) {
        ArNode node = item.first;
        // With a caller level, the item's type and entry state are not looked up, no depth check
        // is made and no caller is recorded.
        WorkListLevel<V> level = callerLevelOrNull;
        if (null == level) {
            // Depth grows only for an invocation pushed after a poll. The first push and plain
            // pushes start at depth 0. Example: a last polled level at depth 2 with an invocation
            // gives depth 3.
            int callDepth = (null == lastPolledLevelOrNull || null == invocationAndCallerStateAtEntryOrNull)
                    ? 0 : lastPolledLevelOrNull.callDepth + 1;
            // An existing level is reused at its recorded depth. The limit applies only to levels
            // created here.
            level = levels.getOrDefault(node.getContainingType(), Map.of()).get(item.second);
            if (null == level) {
                // Example: with a limit of 3, a new level at depth 4 is refused, and then no
                // caller is recorded either.
                if (maxWorkListLevelCallDepth > 0 && callDepth > maxWorkListLevelCallDepth) {
                    return false;
                }
                level = getOrCreateLevel(node.getContainingType(), item.second, callDepth);
            }
            // The caller is recorded for existing and new levels alike, even when the node is
            // already pending.
            if (null != invocationAndCallerStateAtEntryOrNull && null != lastPolledLevelOrNull) {
                level.callers.computeIfAbsent(invocationAndCallerStateAtEntryOrNull.first, x -> new LinkedHashSet<>())
                        .add(lastPolledLevelOrNull);
            }
        }
        // add is false for a node that is already pending, so size and the deque stay unchanged
        // while true is still returned.
        if (level.pendingNodes.add(node)) {
            size++;
            // Only the change from none to one pending node enqueues the level, which keeps each
            // level in the deque at most once.
            if (1 == level.pendingNodes.size()) {
                if (levelsManagedAsQueue) {
                    levelsWithPendingNodes.addLast(level);
                } else {
                    levelsWithPendingNodes.addFirst(level);
                }
            }
        }
        return true;
    }

    private WorkListLevel<V> getOrCreateLevel(ArType type, AnalysisState<V> stateAtEntry, int callDepth) {
        return levels.computeIfAbsent(type, x -> new HashMap<>())
                .computeIfAbsent(stateAtEntry, x -> new WorkListLevel<>(stateAtEntry, callDepth));
    }

    /**
     * The invocations that called the level of the last polled node.
     */
    public Set<ArInvocation> getInvocationsForWorkListLevelLastPolled() {
        // Returns the live key set, which reflects callers registered later.
        return null == lastPolledLevelOrNull ? Set.of() : lastPolledLevelOrNull.callers.keySet();
    }

    /**
     * The levels from which the invocation called the level of the last polled node.
     */
    public Set<WorkListLevel<V>> getCallerWorkListLevelsForLastPolledItem(ArInvocation invocation) {
        return null == lastPolledLevelOrNull ? Set.of() : lastPolledLevelOrNull.callers.getOrDefault(invocation, Set.of());
    }

    public WorkListLevel<V> getLastPolledWorkListLevelOrNull() {
        return lastPolledLevelOrNull;
    }

    /**
     * Records that the invocation in the caller level uses the summary of the called type for
     * the entry state, so that later growth of that summary reaches the caller too.
     */
    public void registerReturnItem(ArInvocation invocation, WorkListLevel<V> callerLevel, ArType calledType,
                                   AnalysisState<V> stateAtEntryInCalled) {
        // Creates the called level if it is absent, one call deeper than the caller, without
        // checking the depth limit and without adding a pending node.
        getOrCreateLevel(calledType, stateAtEntryInCalled, callerLevel.callDepth + 1)
                .callers.computeIfAbsent(invocation, x -> new LinkedHashSet<>()).add(callerLevel);
    }
}
