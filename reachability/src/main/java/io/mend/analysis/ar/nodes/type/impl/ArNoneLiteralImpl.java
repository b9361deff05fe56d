package io.mend.analysis.ar.nodes.type.impl;

import java.io.Serializable;

/**
 * The none (null) literal inside an expression; its value is null.
 */
public class ArNoneLiteralImpl extends ArLiteralImpl<Serializable> {
    private static final long serialVersionUID = 1L;

    public ArNoneLiteralImpl() {
        // toString prints "null", which is what String.valueOf gives for null.
        super(null);
    }
}
