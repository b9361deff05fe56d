/*
 * Forwards each ArType query to the wrapped ArTypeImpl. The copies come from List.copyOf, so they
 * cannot be modified and later changes to the impl do not show up in them. The entry node, exit
 * node and statement list are handed out as the impl's own objects. getNewTmpVarName is the one
 * method that calls reportChange.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArTypeImpl;

import java.util.Collection;
import java.util.List;

/**
 * Proxy over an ArTypeImpl: reads go to the impl, collections come back as copies except the
 * statement list, which callers edit in place.
 */
public class ArTypeProxy extends ArNodeProxy implements ArType {
    private static final long serialVersionUID = 1L;

    public ArTypeProxy(ArTypeImpl arTypeImpl) {
        super(arTypeImpl);
    }

    /**
     * Relies on the node held by the base class being the ArTypeImpl passed to the constructor.
     */
    private ArTypeImpl impl() {
        return (ArTypeImpl) getArNodeImpl();
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Dispatching on this picks the proxy overload, so visitors see the proxy rather than the
        // impl.
        return visitor.visit(this, data);
    }

    @Override
    public String getName() {
        return impl().getName();
    }

    @Override
    public ArEntryNode getEntryNode() {
        return impl().getEntryNode();
    }

    @Override
    public ArExitNode getExitNode() {
        return impl().getExitNode();
    }

    @Override
    public List<ArNode> getStatements() {
        return impl().getStatements();
    }

    @Override
    public String getFilepathOrNull() {
        return impl().getFilepathOrNull();
    }

    @Override
    public String getTypeFqnOrNullOrEmpty() {
        return impl().getTypeFqnOrNullOrEmpty();
    }

    @Override
    public String getFullyQualifiedName() {
        return impl().getFullyQualifiedName();
    }

    @Override
    public Collection<ArType> getDirectlyContainedArTypes() {
        // The snapshot is unmodifiable and misses types added to the impl afterwards.
        return List.copyOf(impl().getDirectlyContainedArTypes());
    }

    @Override
    public Collection<ArType> getDeclarations() {
        return List.copyOf(impl().getDeclarations());
    }

    @Override
    public ArVariableDeclaration getArVariableDeclarationFromScope(String varName) {
        return impl().getArVariableDeclarationFromScope(varName);
    }

    @Override
    public boolean hasTrivialCfg() {
        return impl().hasTrivialCfg();
    }

    @Override
    public boolean isCallable() {
        return impl().isCallable();
    }

    @Override
    public boolean isStatic() {
        return impl().isStatic();
    }

    @Override
    public int getFlags() {
        return impl().getFlags();
    }

    @Override
    public ArType getAccessibleType(String name) {
        return impl().getAccessibleType(name);
    }

    @Override
    public Collection<DataInstance> getAllParameters() {
        // A plain type gives an empty list here; the copy keeps subclass results from being
        // changed through the proxy.
        return List.copyOf(impl().getAllParameters());
    }

    @Override
    public Collection<DataInstance> getClosureVariables() {
        return List.copyOf(impl().getClosureVariables());
    }

    /**
     * Advances the impl's counter, so it counts as a change.
     */
    @Override
    public String getNewTmpVarName() {
        String name = impl().getNewTmpVarName();
        // The change is reported only after the impl has produced the name.
        reportChange();
        return name;
    }
}
