package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

/**
 * An integer literal standing as a CFG node.
 */
public class ArCfgLongLiteralImpl extends ArLiteralImpl<Long> implements ArCfgNode {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArLongLiteralImpl only in being a CFG node.
     */
    public ArCfgLongLiteralImpl(Long value) {
        super(value);
    }
}
