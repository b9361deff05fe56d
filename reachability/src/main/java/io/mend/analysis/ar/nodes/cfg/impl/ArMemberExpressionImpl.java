/*
 * Represents obj.member access and makes the object's parent this expression, so identifiers
 * inside the object reach their statement through it. An optional extended member name, set after
 * construction, wins over the plain member in getExtendedMemberOrMember, while toString always
 * shows the plain member. The symbol kind stays null until setSymtabKind is called.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.core.parser.mapping.ArRange;

import lombok.Getter;
import lombok.Setter;

/**
 * obj.member; the object is parented to the expression.
 */
public class ArMemberExpressionImpl extends ArNodeImpl implements ArMemberExpression {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ArNode object;

    @Getter
    private final String member;

    /**
     * A longer form of the member name, such as one carrying its signature, or null.
     */
    @Setter
    private String extendedMemberOrNull;

    @Getter
    private SymtabKind symtabKindOrNull;

    public ArMemberExpressionImpl(ArNode object, String member) {
        this.object = object;
        this.member = member;
        object.setParent(this);
    }

    public ArMemberExpressionImpl(ArNode object, String member, ArRange range) {
        this(object, member);
        setArRange(range);
    }

    public void setSymtabKind(SymtabKind kind) {
        symtabKindOrNull = kind;
    }

    @Override
    public String getExtendedMemberOrMember() {
        // With member "get" and no extended name this returns "get"; once an extended name is set,
        // that name is returned instead.
        return null == extendedMemberOrNull ? member : extendedMemberOrNull;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return object + "." + member;
    }
}
