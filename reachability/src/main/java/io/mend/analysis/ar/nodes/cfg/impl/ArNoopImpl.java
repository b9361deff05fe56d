/*
 * A CFG node with no content whose accept goes to the visitor's noop overload and whose text form
 * is always "noop".
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArNoop;

public class ArNoopImpl extends ArNodeImpl implements ArNoop {
    private static final long serialVersionUID = 1L;

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return "noop";
    }
}
