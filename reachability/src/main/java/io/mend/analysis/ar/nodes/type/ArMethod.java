package io.mend.analysis.ar.nodes.type;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ArMethod extends ArType {
	/**
	 * One set of type names per position, so a position may allow several types.
	 */
	void setTypeSignature(final List<Set<String>> typeSignature);

	List<Set<String>> getTypeSignatureOrNull();

	// These are actual parameters of the method.
	List<String> getParameters();

	/**
	 * Unlike getParameters, the result may also contain extra argument names; how they are added
	 * is up to the implementing class.
	 */
	List<String> getParametersWithXArgs();

	boolean isClassMethod();

	/**
	 * Returns the parameter name of varargs params, or null.
	 */
	String getVarargsOrNull();

	void setVarargs(final String varargsName);

	String getKwargsOrNull();

	void setKwargs(final String kwargsName);

	Set<String> getOptionalParamNames();
	void setOptionalParamNamesOrNull(Collection<String> optionalParamNames);

	/**
	 * Returns the names of parameters that are reassigned (written) anywhere in the method
	 * body.
	 */
	Set<String> getParamsEverReassignedInBody();

	/**
	 * Returns the names of closure-captured variables that are reassigned anywhere inside
	 * the method body.
	 */
	Set<String> getClosureVarsEverReassignedInBody();

	// All curried parameter names of this method, or null.
	List<String> getAllCurriedParameterNamesOrNull();

	/**
	 * Adds to the names returned by getAllCurriedParameterNamesOrNull.
	 */
	void setAdditionalCurriedParameterNamesOrNull(final Collection<String> curriedParamNames);

	/**
	 * Returns the mapping from external parameter names to internal names,
	 * or null if no mapping is needed (internal == external names).
	 */
	Map<String, String> getExternalToInternalParamNameMapOrNull();

	/**
	 * Pass null when internal and external names match, so resolveToInternalParamName returns the
	 * names unchanged.
	 */
	void setExternalToInternalParamNameMapOrNull(final Map<String, String> externalToInternalParamNameMap);

	/**
	 * Resolves a call-site external argument name to the internal formal parameter name.
	 * Returns the name unchanged when no mapping exists (internal == external names).
	 */
	default String resolveToInternalParamName(final String callSiteName) {
		final Map<String, String> map = getExternalToInternalParamNameMapOrNull();
		// A missing map or a name absent from the map both return the call-site name unchanged.
		return map == null ? callSiteName : map.getOrDefault(callSiteName, callSiteName);
	}

	boolean isInstanceMethod();

	boolean isConstructor();

	boolean isGetter();

	boolean isSetter();

	/**
	 * Returns true if this method is a synthetic invoker helper.
	 */
	boolean isInvokerHelper();

	/**
	 * Returns the invocation hash, or null.
	 */
	String getInvokedHashOrNull();

	void setConstructor(final boolean constructor);

	void setGetter(final boolean getter);

	void setSetter(final boolean setter);

	void setInvokedHashOrNull(final String invokedHash);

	/**
	 * Marks whether this method represents an anonymous object member.
	 */
	void setAnonymousObjectMember(final boolean anonymousObjectMember);

	/**
	 * Returns true if this method represents an anonymous object member.
	 */
	boolean isAnonymousObjectMember();

	boolean isAnonymousFunction();

	Set<String> getContainingMethodNames();

	Set<String> getContainingClassNames();
}
