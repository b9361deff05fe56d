package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

/**
 * A float literal standing as a CFG node.
 */
public class ArCfgFloatLiteralImpl extends ArLiteralImpl<Float> implements ArCfgNode {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArFloatLiteralImpl only in being a CFG node.
     */
    public ArCfgFloatLiteralImpl(Float value) {
        super(value);
    }
}
