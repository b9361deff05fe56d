package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

/**
 * A string literal standing as a CFG node.
 */
public class ArCfgStringLiteralImpl extends ArLiteralImpl<String> implements ArCfgNode {
    private static final long serialVersionUID = 1L;

    /**
     * Differs from ArStringLiteralImpl only in being a CFG node.
     */
    public ArCfgStringLiteralImpl(String value) {
        super(value);
    }
}
