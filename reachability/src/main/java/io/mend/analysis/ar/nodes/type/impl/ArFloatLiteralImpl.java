package io.mend.analysis.ar.nodes.type.impl;

/**
 * A float literal inside an expression.
 */
public class ArFloatLiteralImpl extends ArLiteralImpl<Float> {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArCfgFloatLiteralImpl only in not being a CFG node.
     */
    public ArFloatLiteralImpl(Float value) {
        super(value);
    }
}
