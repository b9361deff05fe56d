package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

import java.io.Serializable;

/**
 * The none (null) literal standing as a CFG node; its value is null.
 */
public class ArCfgNoneLiteralImpl extends ArLiteralImpl<Serializable> implements ArCfgNode {
    private static final long serialVersionUID = 1L;

    public ArCfgNoneLiteralImpl() {
        // The value is null, so toString prints "null".
        super(null);
    }
}
