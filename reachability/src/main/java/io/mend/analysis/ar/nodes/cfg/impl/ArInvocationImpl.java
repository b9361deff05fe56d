package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;

import lombok.Getter;

/**
 * Base of the invocation impls: holds the identifier the result is written to, parented to the
 * invocation.
 */
public abstract class ArInvocationImpl extends ArNodeImpl implements ArInvocation {
    private static final long serialVersionUID = 1L;

    @Getter
    private ArIdentifier identifierForResultOrNull;

    @Override
    public void setIdentifierForResult(ArIdentifier identifier) {
        identifierForResultOrNull = identifier;
        // A null identifier clears the result, and the old identifier still keeps this node as its
        // parent.
        if (null != identifier) {
            identifier.setParent(this);
        }
    }

    /**
     * "result <- " when the result is kept, else empty.
     */
    protected String mkResultPrefix() {
        // For example, a result t gives "t <- ".
        return null == identifierForResultOrNull ? "" : identifierForResultOrNull + " <- ";
    }
}
