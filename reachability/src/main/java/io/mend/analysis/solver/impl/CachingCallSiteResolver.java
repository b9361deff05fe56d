/*
 * Wraps an ICallSiteResolver and memoises getTargets in a HashMap keyed by the pair of invocation
 * and analysis state. Hits depend on how Pair and AnalysisState define equality and hashing.
 * Entries are never evicted, so the cache lives as long as the wrapper.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ICallSiteResolver;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the targets the wrapped resolver found for each invocation and state; made anew for
 * each solver step. Everything else goes to the wrapped resolver.
 */
public class CachingCallSiteResolver<V extends Serializable> implements ICallSiteResolver<V> {
    private final ICallSiteResolver<V> delegate;
    private final Map<Pair<ArInvocation, AnalysisState<V>>, Set<ICallTarget>> targetsCache = new HashMap<>();

    public CachingCallSiteResolver(ICallSiteResolver<V> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Set<ICallTarget> getTargets(ArInvocation invocation, AnalysisState<V> state) {
        Pair<ArInvocation, AnalysisState<V>> key = Pair.of(invocation, state);
        Set<ICallTarget> targets = targetsCache.get(key);
        // Null marks a miss, so a delegate that returns null is asked again on every lookup.
        if (null == targets) {
            targets = delegate.getTargets(invocation, state);
            // Later lookups with the same key return this same Set instance.
            targetsCache.put(key, targets);
        }
        return targets;
    }

    @Override
    public void setLocalAnalysisOnly(boolean localAnalysisOnly) {
        // Changing the mode leaves the cache as it is, so targets already cached are still
        // returned.
        delegate.setLocalAnalysisOnly(localAnalysisOnly);
    }

    @Override
    public int getMaximalCallDepthActuallyReached() {
        return delegate.getMaximalCallDepthActuallyReached();
    }

    @Override
    public boolean getMaximalCallDepthLimitWasHit() {
        return delegate.getMaximalCallDepthLimitWasHit();
    }

    @Override
    public int getFileDepth(ArFile fileOrNull) {
        return delegate.getFileDepth(fileOrNull);
    }

    @Override
    public int getCallDepth(ArType type) {
        return delegate.getCallDepth(type);
    }
}
