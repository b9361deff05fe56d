/*
 * Holds the value for the literal subclasses and sends every literal to the visitor's literal
 * overload.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLiteral;

import java.io.Serializable;

import lombok.Getter;

/**
 * Base of the literal impls, which differ only in the type of their value.
 */
public abstract class ArLiteralImpl<T extends Serializable> extends ArNodeImpl implements ArLiteral<T> {
    private static final long serialVersionUID = 1L;

    @Getter
    private final T value;

    protected ArLiteralImpl(T value) {
        this.value = value;
    }

    @Override
    public <V, R> V accept(ArVisitor<V, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        // Strings print in double quotes and every other value through String.valueOf, so the
        // string a prints as "a", 5L as 5 and a null value as null.
        return value instanceof String ? '"' + (String) value + '"' : String.valueOf(value);
    }
}
