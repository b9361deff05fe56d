/*
 * Exposes a method node of the analysis model through a proxy that forwards every call to the
 * ArMethodImpl it was built around. Reads return the implementation's values. The type signature,
 * both parameter lists and the parameter name map come back as unmodifiable copies, while the
 * other sets are passed through as the implementation returns them. Each setter first writes to
 * the implementation and then hands the file that owns the node, which may be null, to the shared
 * ArFileCache's update. Visitors are dispatched with the proxy itself rather than the
 * implementation.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.utils.cache.ArFileCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArMethodProxy extends ArTypeProxy implements ArMethod {
    private static final long serialVersionUID = -8125840803938637036L;

    /**
     * The implementation is stored in the base class. Every method below casts getArNodeImpl()
     * back to ArMethodImpl, which relies on the base class returning the node passed in here.
     */
    public ArMethodProxy(ArMethodImpl arNodeImpl) {
        super(arNodeImpl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Double dispatch passes this proxy, so the visitor's ArMethod overload is chosen and any
        // node the visitor keeps is the proxy rather than the raw implementation.
        return visitor.visit(this, data);
    }

    @Override
    public void setTypeSignature(List<Set<String>> typeSignature) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        // The cache update comes after the write so that ArFileCache receives the file in its
        // changed state; every setter in this class follows the same two-step order.
        arMethodImpl.setTypeSignature(typeSignature);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public List<Set<String>> getTypeSignatureOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        List<Set<String>> response = arMethodImpl.getTypeSignatureOrNull();
        if (null == response) {
            return null;
        }
        // The copy is deep: each inner set goes through Set.copyOf and the outer list through
        // List.copyOf, so callers cannot change the stored signature through the result. A null
        // set or a null element throws NullPointerException, and iteration order inside each
        // copied set is unspecified. For example, a stored [{"int"}, {"str", "bytes"}] comes back
        // as an unmodifiable list of two unmodifiable sets.
        List<Set<String>> result = new ArrayList<>();
        response.forEach(set -> result.add(Set.copyOf(set)));
        return List.copyOf(result);
    }

    @Override
    public List<String> getParameters() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        // List.copyOf gives an unmodifiable snapshot that keeps the original order; a null
        // parameter name makes it throw NullPointerException.
        return List.copyOf(arMethodImpl.getParameters());
    }

    @Override
    public List<String> getParametersWithXArgs() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return List.copyOf(arMethodImpl.getParametersWithXArgs());
    }

    @Override
    public boolean isClassMethod() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isClassMethod();
    }

    @Override
    public String getVarargsOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getVarargsOrNull();
    }

    @Override
    public void setVarargs(String varargs) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setVarargs(varargs);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public String getKwargsOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getKwargsOrNull();
    }

    @Override
    public void setKwargs(String kwargs) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setKwargs(kwargs);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public boolean isInstanceMethod() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isInstanceMethod();
    }

    @Override
    public boolean isConstructor() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isConstructor();
    }

    @Override
    public boolean isGetter() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isGetter();
    }

    @Override
    public boolean isSetter() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isSetter();
    }

    @Override
    public boolean isInvokerHelper() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        // The flag is derived, not stored: a method counts as an invoker helper exactly when it
        // has an invoked hash. Passing null to setInvokedHashOrNull turns the flag off.
        return arMethodImpl.getInvokedHashOrNull() != null;
    }

    @Override
    public String getInvokedHashOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getInvokedHashOrNull();
    }

    @Override
    public void setConstructor(boolean constructor) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setConstructor(constructor);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public void setGetter(boolean getter) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setGetter(getter);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public void setSetter(boolean setter) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setSetter(setter);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public void setInvokedHashOrNull(String invokedHash) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setInvokedHashOrNull(invokedHash);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public void setAnonymousObjectMember(boolean anonymousObjectMember) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setAnonymousObjectMember(anonymousObjectMember);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public boolean isAnonymousObjectMember() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isAnonymousObjectMember();
    }

    @Override
    public boolean isAnonymousFunction() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.isAnonymousFunction();
    }

    @Override
    public Set<String> getOptionalParamNames() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        // Unlike the list getters, this set getter and the ones that follow return whatever
        // ArMethodImpl returns, with no copy made here, so whether callers can mutate the stored
        // set depends on the implementation.
        return arMethodImpl.getOptionalParamNames();
    }

    @Override
    public Set<String> getParamsEverReassignedInBody() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getParamsEverReassignedInBody();
    }

    @Override
    public Set<String> getClosureVarsEverReassignedInBody() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getClosureVarsEverReassignedInBody();
    }

    @Override
    public void setOptionalParamNamesOrNull(Collection<String> optionalParamNames) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setOptionalParamNamesOrNull(optionalParamNames);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public List<String> getAllCurriedParameterNamesOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getAllCurriedParameterNamesOrNull();
    }

    @Override
    public void setAdditionalCurriedParameterNamesOrNull(Collection<String> additionalClauseParamNames) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setAdditionalCurriedParameterNamesOrNull(additionalClauseParamNames);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public Map<String, String> getExternalToInternalParamNameMapOrNull() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        Map<String, String> response = arMethodImpl.getExternalToInternalParamNameMapOrNull();
        // A missing map stays null. Otherwise Map.copyOf returns an unmodifiable copy, which
        // throws NullPointerException on a null key or value.
        return null == response ? null : Map.copyOf(response);
    }

    @Override
    public void setExternalToInternalParamNameMapOrNull(Map<String, String> externalToInternalParamNames) {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        arMethodImpl.setExternalToInternalParamNameMapOrNull(externalToInternalParamNames);
        ArFileCache.getInstance().update(arMethodImpl.getArFileOrNull());
    }

    @Override
    public Set<String> getContainingMethodNames() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getContainingMethodNames();
    }

    @Override
    public Set<String> getContainingClassNames() {
        ArMethodImpl arMethodImpl = (ArMethodImpl) getArNodeImpl();
        return arMethodImpl.getContainingClassNames();
    }

}
