package io.mend.analysis.ar.nodes.type.impl;

/**
 * An integer literal inside an expression.
 */
public class ArLongLiteralImpl extends ArLiteralImpl<Long> {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArCfgLongLiteralImpl only in not being a CFG node.
     */
    public ArLongLiteralImpl(Long value) {
        super(value);
    }
}
