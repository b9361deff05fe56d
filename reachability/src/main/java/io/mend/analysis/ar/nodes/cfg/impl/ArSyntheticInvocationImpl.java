package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.type.ArType;

import lombok.Getter;

/**
 * A direct call of a type, made up by the analysis. The context is the class of a constructor
 * call or the declaring type of a bounding method; the receiver is the variable holding the
 * instance an instance method runs on.
 */
@Getter
public class ArSyntheticInvocationImpl extends ArInvocationImpl implements ArSyntheticInvocation {
    private static final long serialVersionUID = 1L;

    /**
     * The name of this type is printed by toString, so it must not be null.
     */
    private final ArType target;
    private final ArType contextTypeOrNull;
    private final String receiverVarNameOrNull;

    /**
     * Nothing is made a child here, because the target and context are types with their own
     * parents.
     */
    public ArSyntheticInvocationImpl(ArType target, ArType contextTypeOrNull, String receiverVarNameOrNull) {
        this.target = target;
        this.contextTypeOrNull = contextTypeOrNull;
        this.receiverVarNameOrNull = receiverVarNameOrNull;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        // For example, receiver "self" and target "init" print "self.init()".
        return mkResultPrefix() + (null == receiverVarNameOrNull ? "" : receiverVarNameOrNull + ".") + target.getName() + "()";
    }
}
