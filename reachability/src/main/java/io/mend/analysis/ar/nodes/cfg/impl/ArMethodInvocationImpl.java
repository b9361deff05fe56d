/*
 * Builds a call node from a target, an optional method name and an argument list, and makes the
 * target and every argument children of the call, so their identifiers find this node as their
 * statement. The extended method name, type arguments and named parameters are set after
 * construction, and named parameters start as an empty list. toString joins the result prefix, the
 * target, ".name" when a method name exists and the arguments in parentheses.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.core.parser.mapping.ArRange;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * A call target.m(args), or target(args) without a method name; target and arguments are parented
 * to the call.
 */
public class ArMethodInvocationImpl extends ArInvocationImpl implements ArMethodInvocation {
    private static final long serialVersionUID = 1L;

    @Getter
    private final ArNode target;

    @Getter
    private final String methodNameOrNull;

    @Getter
    private final List<ArNode> arguments;

    @Getter
    private final boolean constructorInvocation;

    /**
     * A longer form of the method name, kept only when it differs from the method name, or null.
     */
    @Getter
    private String extendedMethodNameOrNull;

    @Getter
    @Setter
    private List<String> namedParameters = List.of();

    @Getter
    private List<String> typeArgumentsOrNull;

    public ArMethodInvocationImpl(ArNode target, String methodNameOrNull, List<ArNode> arguments,
                                  boolean isConstructorInvocation, ArRange rangeOrNull) {
        this.target = target;
        this.methodNameOrNull = methodNameOrNull;
        this.arguments = arguments;
        this.constructorInvocation = isConstructorInvocation;
        setArRange(rangeOrNull);
        target.setParent(this);
        arguments.forEach(argument -> argument.setParent(this));
    }

    public void setExtendedMethodName(String extendedMethodName) {
        extendedMethodNameOrNull = extendedMethodName;
    }

    public void setTypeArguments(List<String> typeArguments) {
        typeArgumentsOrNull = typeArguments;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        // With result r, target a, name f and arguments x and 1 this gives "r <- a.f(x, 1)"; with
        // no method name it gives "r <- a(x, 1)".
        return mkResultPrefix() + target + (null == methodNameOrNull ? "" : "." + methodNameOrNull)
                + arguments.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    }
}
