/*
 * Models a callable node, such as a function or method, with its declared parameter names, role
 * flags, optional varargs and kwargs names, and extra parameter metadata. Optional collections are
 * stored as null when empty; their getters either turn null into an empty set or return null as
 * is, as the OrNull names indicate. Name strings passed to the metadata setters are canonicalized
 * through StringCanonifier. The set of parameters reassigned in the body is computed during
 * initialize. The set of closure variables reassigned in the body is computed on first request and
 * then kept. Containment queries walk upward through containing types.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArMethodProxy;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class ArMethodImpl extends ArTypeImpl implements ArMethod {

    private static final long serialVersionUID = -6837414210330446271L;

    /**
     * Defaults to an empty list; the setter stores the given list itself, while getParameters
     * returns only an unmodifiable view of it.
     */
    @Setter
    private List<String> parameters = Collections.emptyList();

    @Getter
    @Setter
    private boolean constructor = false;

    @Getter
    @Setter
    private boolean getter = false;

    @Getter
    @Setter
    private boolean setter = false;

    /**
     * A non-null value is what makes isInvokerHelper return true.
     */
    @Getter
    @Setter
    private String invokedHashOrNull = null;

    @Getter
    @Setter
    private boolean anonymousObjectMember = false;

    private String varargsOrNull;
    private String kwargsOrNull;

    private Set<String> optionalParamNamesOrNull;
    private List<String> additionalCurriedParameterNamesOrNull;
    private Map<String, String> externalToInternalParamNameMapOrNull;
    private List<Set<String>> typeSignatureOrNull;
    private Set<String> paramsEverReassignedInBodyOrNull;
    /**
     * Volatile so that a value cached by one thread is seen by others; two threads may still both
     * compute it, and the later write replaces the earlier one.
     */
    private volatile Set<String> closureVarsEverReassignedInBodyOrNull;

    public ArMethodImpl() {
    }

    public ArMethodImpl(ArRange arRange) {
        this();
        setArRange(arRange);
    }

    public ArMethodImpl(String name_) {
        this();
        setName(name_);
    }

    public ArMethodImpl(String name_, List<String> parameters_) {
        this(name_);
        this.parameters = parameters_;
    }

    public ArMethodImpl(String name_, List<String> parameters_, ArRange arRangeOrNull_) {
        this(name_, parameters_);
        // With a null range, whatever range is already set is kept. The entry node then spans zero
        // width at the start position and the exit node zero width at the end position.
        if (null != arRangeOrNull_) {
            setArRange(arRangeOrNull_);
        }
        getEntryNode().setStartPosition(getStartPosition());
        getEntryNode().setEndPosition(getStartPosition());
        getExitNode().setStartPosition(getEndPosition());
        getExitNode().setEndPosition(getEndPosition());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor_, R data_) {
        return visitor_.visit(this, data_);
    }

    @Override
    public Collection<DataInstance> getAllParameters() {
        // Merges the inherited parameters with every named parameter, including varargs and
        // kwargs, into a set, so duplicates collapse and order is lost.
        Collection<DataInstance> params = new HashSet<>(super.getAllParameters());
        params.addAll(getParametersWithXArgs().stream()
                .map(DataInstance::mkDataInstance)
                .collect(Collectors.toSet()));
        return params;
    }

    @Override
    public boolean isCallable() {
        return true;
    }

    @Override
    public List<String> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    @Override
    public List<String> getParametersWithXArgs() {
        List<String> parameters = new ArrayList<>(getParameters());
        // Example: parameters [a, b] with kwargs "kw" and varargs "args" give [a, b, kw, args].
        // Varargs is skipped when already present; kwargs is added without that check.
        if (kwargsOrNull != null) {
            parameters.add(kwargsOrNull);
        }
        if (varargsOrNull != null && !parameters.contains(varargsOrNull)) {
            parameters.add(varargsOrNull);
        }
        return parameters;
    }

    @Override
    public boolean isClassMethod() {
        // Only the direct containing type counts; a function nested inside a class method is not a
        // class method.
        return getContainingType() instanceof ArClassImpl;
    }

    @Override
    public String getVarargsOrNull() {
        return varargsOrNull;
    }

    @Override
    public void setVarargs(String varargs_) {
        varargsOrNull = varargs_;
    }

    @Override
    public String getKwargsOrNull() {
        return kwargsOrNull;
    }

    @Override
    public void setKwargs(String kwargs_) {
        kwargsOrNull = kwargs_;
    }

    @Override
    public boolean isInstanceMethod() {
        return isClassMethod() && !isStatic();
    }

    @Override
    public boolean isInvokerHelper() {
        return invokedHashOrNull != null;
    }

    @Override
    public boolean isAnonymousFunction() {
        return getName().startsWith("ANONYMOUS_FUNCTION");
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArMethodProxy(this);
    }

    @Override
    public void setOptionalParamNamesOrNull(Collection<String> optionalParamNamesOrNull_) {
        // Null or empty input is stored as null; otherwise the names are canonicalized into a new
        // set, so duplicates collapse.
        if (null == optionalParamNamesOrNull_ || optionalParamNamesOrNull_.isEmpty()) {
            this.optionalParamNamesOrNull = null;
        } else {
            var result = new HashSet<String>();
            for (String optionalParamName : optionalParamNamesOrNull_) {
                result.add(StringCanonifier.get(optionalParamName));
            }
            this.optionalParamNamesOrNull = result;
        }
    }

    @Override
    public Set<String> getOptionalParamNames() {
        return null == optionalParamNamesOrNull ? Set.of() : optionalParamNamesOrNull;
    }

    @Override
    public void setTypeSignature(List<Set<String>> typeSignature_) {
        // Null is rejected with NullPointerException, so this setter cannot clear the signature.
        typeSignatureOrNull = Objects.requireNonNull(typeSignature_);
    }

    @Override
    public List<Set<String>> getTypeSignatureOrNull() {
        return typeSignatureOrNull;
    }

    @Override
    public Set<String> getParamsEverReassignedInBody() {
        return null == paramsEverReassignedInBodyOrNull ? Set.of() : paramsEverReassignedInBodyOrNull;
    }

    @Override
    public Set<String> getClosureVarsEverReassignedInBody() {
        // computed lazily and cached on first use
        var result = closureVarsEverReassignedInBodyOrNull;
        // The field is read once into a local so that the null check and the returned value refer
        // to the same set even if another thread writes the field meanwhile.
        if (null == result) {
            result = ArUtils.computeClosureVarsEverReassignedInBody(this);
            closureVarsEverReassignedInBodyOrNull = result;
        }
        return result;
    }

    @Override
    public void initialize(Language language_) {
        super.initialize(language_);
        // Runs after the superclass initialization; an empty result is stored as null and read
        // back as an empty set, which is also what the getter returns before initialize runs.
        var result = ArUtils.computeParamsEverReassignedInBody(this);
        paramsEverReassignedInBodyOrNull = result.isEmpty() ? null : result;
    }

    @Override
    public void setAdditionalCurriedParameterNamesOrNull(Collection<String> additionalClauseParamNames_) {
        // Order is kept and duplicates are not removed, since the names go into a list.
        if (null == additionalClauseParamNames_ || additionalClauseParamNames_.isEmpty()) {
            this.additionalCurriedParameterNamesOrNull = null;
        } else {
            var result = new ArrayList<String>();
            for (String paramName : additionalClauseParamNames_) {
                result.add(StringCanonifier.get(paramName));
            }
            this.additionalCurriedParameterNamesOrNull = result;
        }
    }

    @Override
    public List<String> getAllCurriedParameterNamesOrNull() {
        // Null means there is no extra clause. Example: parameters [x] with additional [y, z] give
        // an unmodifiable [x, y, z].
        if (null == additionalCurriedParameterNamesOrNull) {
            return null;
        }
        var result = new ArrayList<>(getParameters());
        result.addAll(additionalCurriedParameterNamesOrNull);
        return Collections.unmodifiableList(result);
    }

    @Override
    public Map<String, String> getExternalToInternalParamNameMapOrNull() {
        return externalToInternalParamNameMapOrNull;
    }

    @Override
    public void setExternalToInternalParamNameMapOrNull(Map<String, String> externalToInternalParamNames_) {
        // Null clears the mapping. Entries with a null key or value are dropped, the rest are
        // canonicalized in insertion order, and if nothing remains the field becomes null.
        if (null == externalToInternalParamNames_) {
            externalToInternalParamNameMapOrNull = null;
            return;
        }
        var result = new LinkedHashMap<String, String>();
        for (var entry : externalToInternalParamNames_.entrySet()) {
            if (null != entry.getKey() && null != entry.getValue()) {
                result.put(StringCanonifier.get(entry.getKey()), StringCanonifier.get(entry.getValue()));
            }
        }
        externalToInternalParamNameMapOrNull = result.isEmpty() ? null : Collections.unmodifiableMap(result);
    }

    @Override
    public Set<String> getContainingMethodNames() {
        var result = new HashSet<String>();
        ArType curr = this;
        while (curr != null) {
            curr = curr.getContainingType();
            if (curr instanceof ArMethod arMethod && arMethod.getName() != null) {
                result.add(arMethod.getName());
            }
        }
        return result;
    }

    @Override
    public Set<String> getContainingClassNames() {
        var result = new HashSet<String>();
        ArType curr = this;
        while (curr != null) {
            curr = curr.getContainingType();
            // Mirrors the method walk: every named class anywhere up the chain is collected, not
            // only the nearest one.
            if (curr instanceof ArClass arClass && arClass.getName() != null) {
                result.add(arClass.getName());
            }
        }
        return result;
    }

}
