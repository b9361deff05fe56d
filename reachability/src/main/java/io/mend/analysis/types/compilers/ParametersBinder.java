/*
 * Maps the values computed for a call's arguments onto the parameter names of the called method,
 * producing one ParameterBinding per bound parameter. It also records in a caller-owned
 * MemoryLocationMapping which scoped variable feeds which parameter, mutating it in place. bind
 * sorts explicit arguments into positional, varargs and named groups (or, when any argument is an
 * unpack, gives every parameter the union of all values), then adds the receiver binding.
 * bindCallbackInvocation does the same for a callback through per-index argument binders. A
 * pluggable InstanceParameterHandlingStrategy decides whether the receiver is the first declared
 * parameter or a fixed implicit name, and which names count as regular parameters.
 */
package io.mend.analysis.types.compilers;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ParametersBinder {

    /**
     * Set once at construction and consulted by every binding path to find the receiver name and
     * the list of regular parameters.
     */
    private final InstanceParameterHandlingStrategy instanceParamHandlingStrategy;

    public ParametersBinder(InstanceParameterHandlingStrategy instanceParamHandlingStrategy) {
        this.instanceParamHandlingStrategy = instanceParamHandlingStrategy;
    }

    /**
     * Explicit-argument bindings are added before the receiver binding. For a static target, the
     * receiver is bound only when the invocation carries the
     * requireImplicitReceiverParameterBinding entry, and then through the lookup that skips the
     * instance-method check.
     */
    public <V> List<ParameterBinding<V>> bind(ArMethod targetMethod, ArMethodInvocation invocation,
                                              AnalysisCompiler.ArgumentValues<V> argsValues,
                                              MemoryLocationMapping memoryLocationMappingAccu,
                                              Function<String, Set<V>> typeFqnToValuesResolver) {

        var result = new ArrayList<ParameterBinding<V>>();

        addNonInstanceParamBindings(targetMethod, invocation, argsValues.explicitArgumentsValues(), memoryLocationMappingAccu, result);

        if (targetMethod.isInstanceMethod()) {
            var binding = mkInstanceParameterBindingOrNull(targetMethod, argsValues.instanceValuesOrNull(), memoryLocationMappingAccu, typeFqnToValuesResolver, false);

            if (null != binding) {
                result.add(binding);
            }
        } else if (isRequireImplicitReceiverBinding(invocation)) {

            var binding = mkInstanceParameterBindingOrNull(targetMethod, argsValues.instanceValuesOrNull(), memoryLocationMappingAccu, typeFqnToValuesResolver, true);
            
            if (null != binding) {
                result.add(binding);
            }
        }

        return result;
    }

    private static boolean isRequireImplicitReceiverBinding(ArMethodInvocation invocation) {
        // Only the presence of the language-specific entry matters; its value is never read.
        return null != invocation.getLanguageSpecificDataOrNull("requireImplicitReceiverParameterBinding");
    }

    /**
     * Binders are keyed with the receiver at index 0, so regular callback parameter i looks up
     * binder i+1, and parameters without a binder get no binding. The receiver binding comes last
     * and is added only for an instance callback with a receiver name and non-null values for the
     * callback expression's this node.
     */
    public <V extends Serializable> List<ParameterBinding<V>> bindCallbackInvocation(ArMethod calledCallbackMethod, AnalysisCompiler.ArgumentValues<V> invocationArgsValues,
                                                                                     Map<Integer, CallbackArgumentBinder<V>> callbackArgumentsBinders,
                                                                                     ArNode thisNodeOfCallbackExpressionOrNull, Set<V> valuesOfThisNodeOfCallbackExpressionOrNull,
                                                                                     MemoryLocationMapping memoryLocationMappingAccu) {

        var result = new ArrayList<ParameterBinding<V>>();

        var regularNonInstanceParameterNames = instanceParamHandlingStrategy.getRegularNonInstanceParameters(calledCallbackMethod);
        for (int callbackParameterIndex = 0; callbackParameterIndex < regularNonInstanceParameterNames.size(); callbackParameterIndex++) {
            var parameterName = regularNonInstanceParameterNames.get(callbackParameterIndex);
            var callbackArgumentAnalysisValueResolver = callbackArgumentsBinders.get(callbackParameterIndex + 1); // i+1 for instance param (always first)

            if (callbackArgumentAnalysisValueResolver != null) {
                Set<V> argumentValues = callbackArgumentAnalysisValueResolver.resolve(invocationArgsValues);

                var parametersBindings = new ParameterBinding<>(
                        calledCallbackMethod,
                        parameterName,
                        argumentValues
                );

                result.add(parametersBindings);

                Integer invocationArgIndex = callbackArgumentAnalysisValueResolver.getLinkedCallingMethodArgumentIndexOrNull();
                // The linked index uses the same numbering as the binder keys: 0 is the
                // invocation's instance and k is explicit argument k-1, hence the <= bound. With
                // two explicit arguments, index 2 selects the second one and index 3 is skipped.
                if (invocationArgIndex != null && invocationArgIndex <= invocationArgsValues.explicitArgumentsValues().size()) {
                    // index 0 refers to the instance value, higher indexes to the explicit arguments
                    Pair<Set<V>, ArNode> nodeWithTypesPair = (invocationArgIndex == 0) ? invocationArgsValues.instanceValuesOrNull() :
                            invocationArgsValues.explicitArgumentsValues().get(invocationArgIndex - 1);
                    // The instance pair can be null; then the binding above stays but no memory
                    // mapping is recorded.
                    if (nodeWithTypesPair != null) {
                        addMemoryLocationMappingForCallbackArgument(calledCallbackMethod, parameterName, nodeWithTypesPair.second, memoryLocationMappingAccu);
                    }
                }
            }
        }

        String instanceParameterNameOrNull = instanceParamHandlingStrategy.getInstanceParameterNameOrNull(calledCallbackMethod);
        if (calledCallbackMethod.isInstanceMethod() && instanceParameterNameOrNull != null && valuesOfThisNodeOfCallbackExpressionOrNull != null) {
            var parametersBindings = new ParameterBinding<>(calledCallbackMethod, instanceParameterNameOrNull, valuesOfThisNodeOfCallbackExpressionOrNull);
            result.add(parametersBindings);
            // thisNodeOfCallbackExpressionOrNull may be null here; the helper then adds nothing
            // because null fails its instanceof test.
            addMemoryLocationMappingForCallbackArgument(
                    calledCallbackMethod, instanceParameterNameOrNull, thisNodeOfCallbackExpressionOrNull, memoryLocationMappingAccu
            );
        }

        return result;
    }

    /**
     * Only identifier arguments produce a mapping; literals, calls and null nodes are ignored.
     * Unlike the other binding paths, an identifier without a scope is still mapped, under its
     * containing type.
     */
    private static void addMemoryLocationMappingForCallbackArgument(ArMethod calledCallbackArMethod, String callbackParamName, ArNode argNode, MemoryLocationMapping memoryLocationMappingAccu) {
        if(argNode instanceof ArIdentifier argIdent) {
            String argName = argIdent.getName();
            ArType argScope = argIdent.getScopeOrNull();

            // Without a scope, the argument is mapped to its containing type.
            if (null == argScope) {
                argScope = argNode.getContainingType();
            }
            memoryLocationMappingAccu.addMapping(calledCallbackArMethod, callbackParamName, argScope, argName);
        }
    }

    /**
     * Keeps the instance-method check, so static targets always yield null here.
     */
    public <V> ParameterBinding<V> mkInstanceParameterBindingOrNull(ArMethod targetMethod, Pair<Set<V>, ArNode> instanceValuesOrNull, MemoryLocationMapping memoryLocationMappingAccu, Function<String, Set<V>> typeFqnToValueSetResolver) {
        return mkInstanceParameterBindingOrNull(targetMethod, instanceValuesOrNull, memoryLocationMappingAccu, typeFqnToValueSetResolver, false);
    }

    /**
     * With {@code ignoreInstanceMethodGate}, the instance parameter is bound even when the target is not an instance method.
     */
    private <V> ParameterBinding<V> mkInstanceParameterBindingOrNull(ArMethod targetMethod, Pair<Set<V>, ArNode> instanceValuesOrNull, MemoryLocationMapping memoryLocationMappingAccu, Function<String, Set<V>> typeFqnToValueSetResolver, boolean ignoreInstanceMethodGate) {
        // The gate-ignoring lookup is used only for the forced implicit-receiver case coming from
        // bind.
        var instanceParameterName = ignoreInstanceMethodGate ?
                instanceParamHandlingStrategy.getInstanceParameterNameIgnoringInstanceMethodOrNull(targetMethod) :
                instanceParamHandlingStrategy.getInstanceParameterNameOrNull(targetMethod);
        if (null == instanceParameterName) {
            return null;
        }

        // A null pair still produces a binding, with null values, rather than no binding.
        var valuesOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.first;

        var arNodeOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.second;

        // Only identifiers with a scope are mapped here.
        if (arNodeOrNull instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
            memoryLocationMappingAccu.addMapping(targetMethod, instanceParameterName, ident.getScopeOrNull(), ident.getName());
        }

        // For methods flagged 0x100 invoked on an FQN-like identifier, the instance values come from that type name.
        String fqn;
        // fqn is assigned inside the condition, so it is defined only once both tests pass; the
        // resolver's result then replaces the receiver values rather than merging with them.
        if ((0 != (targetMethod.getFlags() & 0x100))
                && (arNodeOrNull instanceof ArIdentifier fqnIdentifier && FqnUtils.looksLikeAnFqn(fqn = fqnIdentifier.getName()))) {
            valuesOrNull = typeFqnToValueSetResolver.apply(fqn);
        }

        return new ParameterBinding<>(targetMethod, instanceParameterName, valuesOrNull);
    }

    /**
     * Each argument can have multiple possible values.
     */
    private <V> void addNonInstanceParamBindings(ArMethod targetMethod, ArMethodInvocation invocation,
                                                 List<Pair<Set<V>, ArNode>> argumentsValues,
                                                 MemoryLocationMapping memoryLocationMappingAccu,
                                                 List<ParameterBinding<V>> resultAccu) {

        // A single unpack argument makes positions unknowable, so the whole call falls back to
        // binding every parameter to every value.
        if (isUnpackingInvocation(invocation)) {
            addAllToAllBindings(targetMethod, invocation, argumentsValues, memoryLocationMappingAccu, resultAccu);
        } else {
            // Named arguments are taken to be the trailing entries of argumentsValues, one per
            // name in the invocation's named parameters, so the leading count is the positional
            // ones.
            int argsWithoutNamesCount = argumentsValues.size() - invocation.getNamedParameters().size();

            var regularParams = new ArrayList<>(instanceParamHandlingStrategy.getRegularNonInstanceParameters(targetMethod));
            // Parameters already supplied by name are removed so positional arguments fill only
            // the remaining ones, in declaration order.
            regularParams.removeAll(invocation.getNamedParameters());

            if (!targetMethod.isInstanceMethod() && isRequireImplicitReceiverBinding(invocation)) { // The implicit receiver is bound separately, so drop it from the regular parameters.

                String forcedInstanceParamNameOrNull = instanceParamHandlingStrategy.getInstanceParameterNameIgnoringInstanceMethodOrNull(targetMethod);
                // The forced receiver name is dropped only when it is the first remaining
                // parameter, so positional arguments start at the next one.
                if ((null != forcedInstanceParamNameOrNull) && !regularParams.isEmpty() && (regularParams.get(0).equals(forcedInstanceParamNameOrNull))) {
                    regularParams.remove(0);
                }
            }

            // Example: 5 values, 1 named, 2 regular parameters give argsWithoutNamesCount 4 and
            // regularArgsCount 2, so values 0–1 bind to the parameters, 2–3 go to varargs and 4 to
            // the named parameter. Surplus positional values spill into varargs; surplus
            // parameters get no binding.
            int regularArgsCount = Math.min(argsWithoutNamesCount, regularParams.size());

            // These are subList views backed by argumentsValues, not copies.
            List<Pair<Set<V>, ArNode>> regularArgsValues = argumentsValues.subList(0, regularArgsCount);
            List<Pair<Set<V>, ArNode>> varargsValues = argumentsValues.subList(regularArgsCount, argsWithoutNamesCount);
            List<Pair<Set<V>, ArNode>> namedArgumentValues = argumentsValues.subList(argsWithoutNamesCount, argumentsValues.size());

            resultAccu.addAll(getRegularArgsBindings(targetMethod, regularParams, regularArgsValues, memoryLocationMappingAccu));
            resultAccu.addAll(getVarargsBindings(varargsValues, targetMethod, invocation, memoryLocationMappingAccu));
            resultAccu.addAll(getNamedBindings(namedArgumentValues, targetMethod, invocation, memoryLocationMappingAccu));
        }
    }

    protected boolean isUnpackingInvocation(ArMethodInvocation invocation) {
        return invocation.getArguments().stream().anyMatch(s -> s instanceof ArUnpackArgument);
    }

    private <V> void addAllToAllBindings(ArMethod method, ArMethodInvocation invocation, List<Pair<Set<V>, ArNode>> argValues,
                                         MemoryLocationMapping memoryLocationMappingAccu, List<ParameterBinding<V>> resultAccu) {

        // Union of every argument's value set, starting from an empty HashSet; Guava's Sets.union
        // returns views, so the result is a chain of views over the argument sets.
        var flattenArgValues = argValues.stream().map(p -> p.first).reduce(Sets.newHashSet(), Sets::union);

        // Scope and name of each argument that is a scoped identifier with non-null values; these
        // become memory mappings for every parameter.
        var varsWithNonEmptyArgValues = argValues.stream().
                filter(p -> {
                    if (null == p.first || null == p.second) {
                        return false;
                    }
                    var argNode = p.second;
                    return (argNode instanceof ArIdentifier ident && null != ident.getScopeOrNull());
                }).
                map(p -> Pair.of(((ArIdentifier) p.second).getScopeOrNull(), ((ArIdentifier) p.second).getName())).
                toList();

        // Every regular parameter gets the full union and a mapping to every collected variable;
        // peek performs that side effect, and it runs because forEach consumes the stream.
        instanceParamHandlingStrategy.getRegularNonInstanceParameters(method).
                stream().
                peek(paramName -> varsWithNonEmptyArgValues.forEach(p -> memoryLocationMappingAccu.addMapping(method, paramName, p.first, p.second))).
                map(paramName -> new ParameterBinding<>(method, paramName, flattenArgValues)).
                forEach(resultAccu::add);

        // The node is null so the varargs and named helpers add no further memory mappings for
        // these union bindings.
        var flattenArgValuesWithNullArNode = Pair.<Set<V>,ArNode>of(flattenArgValues,null);
        var listOfAllValues = Lists.newArrayList(flattenArgValuesWithNullArNode);
        // Yields a single varargs binding holding the union, or nothing when the method has no
        // varargs parameter.
        resultAccu.addAll(getVarargsBindings(listOfAllValues,method,invocation,memoryLocationMappingAccu));

        resultAccu.addAll(getNamedBindingsToSameValues(flattenArgValuesWithNullArNode,method,invocation,memoryLocationMappingAccu));
    }

    /**
     * Repeats the same pair once per named parameter of the invocation, so getNamedBindings binds
     * each name, or kwargs, to the union. With no named parameters the list still holds one entry,
     * which getNamedBindings skips because its index is not below the name count.
     */
    private <V> List<ParameterBinding<V>> getNamedBindingsToSameValues(Pair<Set<V>, ArNode> values, ArMethod method, ArMethodInvocation invocation, MemoryLocationMapping memoryLocationMappingAccu) {
        //creating a list for the named parameters bindings and adding the first one
        List<Pair<Set<V>, ArNode>> namedArgumentsTypes = new LinkedList<>();
        namedArgumentsTypes.add(values);
        //getting the number of the named parameters and adding the same values for each of them
        int numOfNamedParameters = invocation.getNamedParameters().size();
        for(int i=1;i<numOfNamedParameters;i++){
            namedArgumentsTypes.add(values);
        }
        return getNamedBindings(namedArgumentsTypes,method,invocation, memoryLocationMappingAccu);
    }

    /**
     * params and regularArgsValues are matched by index, so params must be at least as long as the
     * values; addNonInstanceParamBindings ensures this with Math.min.
     */
    protected <V> List<ParameterBinding<V>> getRegularArgsBindings(ArMethod method, List<String> params,
                                                                   List<Pair<Set<V>, ArNode>> regularArgsValues,
                                                                   MemoryLocationMapping memoryLocationMappingAccu) {
        List<ParameterBinding<V>> result = new ArrayList<>();

        for (int i = 0; i < regularArgsValues.size(); i++) {
            Pair<Set<V>, ArNode> argValues = regularArgsValues.get(i);
            if ( argValues.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                memoryLocationMappingAccu.addMapping(method, params.get(i), ident.getScopeOrNull(), ident.getName());
            }
            result.add(new ParameterBinding<>(method, params.get(i), argValues.first));
        }

        return result;
    }

    /**
     * The value at index i belongs to the invocation's i-th named parameter, translated first to
     * the method's internal name. A name matching a declared parameter binds directly; otherwise,
     * with a kwargs parameter, the values merge into one kwargs binding; otherwise the argument is
     * dropped.
     */
    protected <V> List<ParameterBinding<V>> getNamedBindings(List<Pair<Set<V>, ArNode>> namedArgumentValues, ArMethod method,
                                                             ArMethodInvocation invocation, MemoryLocationMapping memoryLocationMappingAccu) {
        List<ParameterBinding<V>> result = new ArrayList<>();
        String kwargsOrNull = method.getKwargsOrNull();
        var valuesForKwargs = new HashSet<V>();
        boolean haveValueForKwargs = false;

        for (int i = 0; i < namedArgumentValues.size(); i++) {
            var valuesAndArNode = namedArgumentValues.get(i);
            // Values beyond the invocation's named-parameter count have no name to bind to and are
            // skipped.
            if (i >= invocation.getNamedParameters().size()) continue;
            String name = method.resolveToInternalParamName(invocation.getNamedParameters().get(i));

            if (method.getParameters().contains(name)) {
                if (valuesAndArNode.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                    memoryLocationMappingAccu.addMapping(method, name, ident.getScopeOrNull(), ident.getName());
                }
                result.add(new ParameterBinding<>(method, name, valuesAndArNode.first));
            }
            else if (null != kwargsOrNull) { // Named argument with no matching named-parameter in the target callee signature, which also has a kwargs parameter.

                if (valuesAndArNode.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                    memoryLocationMappingAccu.addMapping(method, kwargsOrNull, ident.getScopeOrNull(), ident.getName());
                }

                haveValueForKwargs = true;
                valuesForKwargs.addAll(valuesAndArNode.first);
            }
        }

        // kwargs gets at most one binding, the union of all unmatched named arguments, placed
        // after the direct bindings.
        if (haveValueForKwargs) {
            result.add(new ParameterBinding<>(method, kwargsOrNull, valuesForKwargs));
        }

        return result;
    }

    /**
     * Each varargs value yields its own binding to the same varargs parameter, so that name can
     * appear several times in the result.
     */
    protected <V> List<ParameterBinding<V>> getVarargsBindings(List<Pair<Set<V>, ArNode>> varargsValues, ArMethod method,
                                                               ArMethodInvocation invocation, MemoryLocationMapping memoryLocationMappingAccu) {
        if (method.getVarargsOrNull() == null) { // No varargs parameter to bind to.
            return Collections.emptyList();
        }

        List<ParameterBinding<V>> result = new ArrayList<>();

        String varargsParam = method.getVarargsOrNull();

        for (var argValues : varargsValues) {
            if (argValues.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                memoryLocationMappingAccu.addMapping(method, varargsParam, ident.getScopeOrNull(), ident.getName());
            }
            result.add(new ParameterBinding<>(method, varargsParam, argValues.first));
        }

        return result;
    }

    /**
     * The default gate-ignoring lookup just delegates, so the instance-method check stays in force
     * unless an implementation overrides it.
     */
    public interface InstanceParameterHandlingStrategy {

        String getInstanceParameterNameOrNull(ArMethod method);

        List<String> getRegularNonInstanceParameters(ArMethod method);

        default String getInstanceParameterNameIgnoringInstanceMethodOrNull(ArMethod method) {
            return getInstanceParameterNameOrNull(method);
        }

    }

    /**
     * The receiver is the first declared parameter, as in languages with an explicit self
     * parameter.
     */
    public static class ExplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        @Override
        public String getInstanceParameterNameOrNull(ArMethod method) {
            if (!method.isInstanceMethod()) {
                return null;
            }
            return method.getParameters().isEmpty() ? null : method.getParameters().get(0);
        }

        @Override
        public String getInstanceParameterNameIgnoringInstanceMethodOrNull(ArMethod method) {
            // Returns the first declared parameter even for static methods; used when an
            // invocation forces an implicit receiver binding.
            return method.getParameters().isEmpty() ? null : method.getParameters().get(0);
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod method) {
            // Varargs and kwargs names are removed by value, so the remaining order is declaration
            // order without them.
            var parameterNames = new ArrayList<>(method.getParameters());
            parameterNames.remove(method.getVarargsOrNull());
            parameterNames.remove(method.getKwargsOrNull());

            if(method.isInstanceMethod()) {
                if(parameterNames.isEmpty()) {
                    return parameterNames;
                }
                // Drops the receiver: parameters [self, a, b] on an instance method give [a, b],
                // as a subList view of the copy.
                return parameterNames.subList(1, parameterNames.size());
            }
            return parameterNames;
        }

    }

    /**
     * The receiver is not among the declared parameters; it carries the fixed name given at
     * construction, so every declared parameter other than varargs and kwargs is regular.
     */
    public static class ImplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        private final String instanceParamName;

        public ImplicitInstanceParameterHandlingStrategy(String instanceParamName) {
            this.instanceParamName = instanceParamName;
        }

        @Override
        public String getInstanceParameterNameOrNull(ArMethod method) {
            return method.isInstanceMethod() ? instanceParamName : null;
        }

        @Override
        public String getInstanceParameterNameIgnoringInstanceMethodOrNull(ArMethod method) {
            // Returns the fixed name whether or not the method is an instance method.
            return instanceParamName;
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod method) {
            var parameterNames = new ArrayList<>(method.getParameters());
            parameterNames.remove(method.getVarargsOrNull());
            parameterNames.remove(method.getKwargsOrNull());
            return parameterNames;
        }

    }

}
