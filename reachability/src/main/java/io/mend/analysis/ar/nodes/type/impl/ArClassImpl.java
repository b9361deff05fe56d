/*
 * A class type whose name is set at construction and whose body counts as callable.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;

import java.util.Collection;

public class ArClassImpl extends ArTypeImpl implements ArClass {
    private static final long serialVersionUID = 1L;

    public ArClassImpl(String name) {
        setName(name);
    }

    @Override
    public Collection<ArMethod> getConstructors() {
        // Keeps only the declarations that are methods flagged as constructors, in the order
        // getDeclarations yields them, and returns them as an unmodifiable list.
        return getDeclarations().stream()
                .filter(declaration -> declaration instanceof ArMethod method && method.isConstructor())
                .map(ArMethod.class::cast)
                .toList();
    }

    /**
     * A class body runs when the class is defined.
     */
    @Override
    public boolean isCallable() {
        return true;
    }
}
