package io.mend.analysis.types.compilers;

import io.mend.analysis.ar.nodes.type.ArMethod;

import java.util.Set;

/**
 * The values bound to a parameter of a method by an invocation; null values mean unknown.
 */
public record ParameterBinding<V>(ArMethod method, String parameterName, Set<V> values) {
}
