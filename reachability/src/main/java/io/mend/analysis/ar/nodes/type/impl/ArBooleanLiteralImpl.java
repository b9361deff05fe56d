package io.mend.analysis.ar.nodes.type.impl;

/**
 * A boolean literal inside an expression.
 */
public class ArBooleanLiteralImpl extends ArLiteralImpl<Boolean> {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArCfgBooleanLiteralImpl only in not being a CFG node.
     */
    public ArBooleanLiteralImpl(Boolean value) {
        super(value);
    }
}
