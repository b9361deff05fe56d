package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

/**
 * A type that an invocation may call, as found by a call-site resolver.
 */
public interface ICallTarget extends Comparable<ICallTarget> {
    ArType getArType();

    /**
     * The heuristic limits hit while resolving this target; the solver does not enter a target
     * that hit any.
     */
    AnalysisLimitsFlags getAnalysisLimitsFlags();

    /**
     * Whether the target stands in for an external type, such as a type known only by name.
     */
    boolean isSimilarToExternalType();

    /**
     * Orders targets by type id, then by kind of target.
     */
    @Override
    default int compareTo(ICallTarget other) {
        // Integer.compare avoids the overflow that subtracting two large ids could cause.
        int result = Integer.compare(getArType().getId(), other.getArType().getId());
        // Ties are broken by class name, so a sorted set keeps one target per type and target
        // class.
        return 0 != result ? result : getClass().getName().compareTo(other.getClass().getName());
    }
}
