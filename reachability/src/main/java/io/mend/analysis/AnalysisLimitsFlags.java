package io.mend.analysis;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * Immutable set of the heuristic limits that were hit while computing a state, such as a limit on
 * the call depth or on the number of targets of a call; each limit is named by a string.
 */
public final class AnalysisLimitsFlags implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * How the flags of two states are combined when the states are joined.
     */
    public enum AnalysisLimitsFlagsJoinMode {
        /** A limit counts as hit if it was hit on either side (partial summaries). */
        LIMIT_HIT_IF_HIT_IN_ANY,
        /** A limit counts as hit only if it was hit on both sides (summaries). */
        LIMIT_HIT_IF_HIT_IN_ALL
    }

    /**
     * A shared empty instance; it equals any other empty flags, since equality compares the sets.
     */
    public static final AnalysisLimitsFlags NO_LIMITS_HIT = new AnalysisLimitsFlags();

    private final Set<String> hitLimits;

    public AnalysisLimitsFlags(String... hitLimitNames) {
        // Set.of throws on a duplicate or null name, so each name must be given once.
        this(Set.of(hitLimitNames));
    }

    private AnalysisLimitsFlags(Set<String> hitLimits) {
        // Copied into a TreeSet, so toString lists the names sorted and later changes to the given
        // set do not show.
        this.hitLimits = new TreeSet<>(hitLimits);
    }

    /**
     * Returns the union of both sets of hit limits.
     */
    public AnalysisLimitsFlags addFlags(AnalysisLimitsFlags other) {
        // Returns this when the other side adds nothing, so no new object is made.
        if (other.hitLimits.isEmpty()) return this;
        Set<String> union = new TreeSet<>(hitLimits);
        union.addAll(other.hitLimits);
        return new AnalysisLimitsFlags(union);
    }

    /**
     * Combines the flags of two joined states according to the join mode.
     */
    AnalysisLimitsFlags join(AnalysisLimitsFlags other, AnalysisLimitsFlagsJoinMode mode) {
        if (mode == AnalysisLimitsFlagsJoinMode.LIMIT_HIT_IF_HIT_IN_ANY) return addFlags(other);
        Set<String> intersection = new TreeSet<>(hitLimits);
        // Example: {depth, targets} joined with {depth} gives {depth} when a limit must be hit in
        // all, and {depth, targets} when hit in any.
        intersection.retainAll(other.hitLimits);
        return new AnalysisLimitsFlags(intersection);
    }

    public boolean hitAnyLimits() {
        return !hitLimits.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnalysisLimitsFlags other && hitLimits.equals(other.hitLimits);
    }

    @Override
    public int hashCode() {
        return hitLimits.hashCode();
    }

    @Override
    public String toString() {
        return "LimitsHit" + hitLimits;
    }
}
