package io.mend.analysis.ar.nodes.cfg;

/**
 * A call; its result, if kept, is written to the identifier for the result.
 */
public interface ArInvocation extends ArCfgNode {
    /**
     * Null when the result of the call is not kept.
     */
    ArIdentifier getIdentifierForResultOrNull();

    void setIdentifierForResult(ArIdentifier identifier);
}
