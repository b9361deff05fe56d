package io.mend.analysis;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Set;

/**
 * Finds the call targets of invocations and keeps track of the call and file depth at which types
 * were reached; handed to the solver by the analysis compiler.
 */
public interface ICallSiteResolver<V extends Serializable> {
    /**
     * The state is passed, so the same invocation may resolve to different targets from one state
     * to another.
     */
    Set<ICallTarget> getTargets(ArInvocation invocation, AnalysisState<V> state);

    /**
     * Restricts the resolution to the file of the invocation.
     */
    void setLocalAnalysisOnly(boolean localAnalysisOnly);

    int getMaximalCallDepthActuallyReached();

    boolean getMaximalCallDepthLimitWasHit();

    /**
     * Accepts null for the file.
     */
    int getFileDepth(ArFile fileOrNull);

    int getCallDepth(ArType type);
}
