package io.mend.analysis.ar.nodes.type.impl;

/**
 * A string literal inside an expression.
 */
public class ArStringLiteralImpl extends ArLiteralImpl<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArCfgStringLiteralImpl only in not being a CFG node.
     */
    public ArStringLiteralImpl(String value) {
        super(value);
    }
}
