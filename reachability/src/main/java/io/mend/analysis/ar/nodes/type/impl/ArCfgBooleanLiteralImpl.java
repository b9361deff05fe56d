package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

/**
 * A boolean literal standing as a CFG node.
 */
public class ArCfgBooleanLiteralImpl extends ArLiteralImpl<Boolean> implements ArCfgNode {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArBooleanLiteralImpl only in being a CFG node.
     */
    public ArCfgBooleanLiteralImpl(Boolean value) {
        super(value);
    }
}
