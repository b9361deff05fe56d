/*
 * Checks how the parameters binder maps the argument values of one invocation onto the parameter
 * names of a target method. Each test hangs an invocation of `f` under the Python method `caller`
 * and supplies each argument as a value set paired with its AR node. It then compares the returned
 * list of bindings. One test also checks the memory location mapping that the binder fills as a
 * side effect. The two receiver strategies differ in the name the receiver value is bound to: a
 * declared parameter such as `self`, or a fixed name given to the strategy.
 */
package io.mend.analysis.types.compilers;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.core.Language;
import io.mend.core.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ParametersBinderTest {
    /**
     * Shared file that gives every method in these tests its Python language and path.
     */
    private final ArFileImpl file = new ArFileImpl(Language.Python, "/project/f.py");
    /**
     * Calling method whose locals `x` and `z` are the identifiers passed as arguments. The live
     * map records them keyed by this method.
     */
    private final ArMethodImpl caller = new ArMethodImpl("caller", List.of("x", "z"));

    ParametersBinderTest() {
        // Parents the caller under the file so that invocations nested in it belong to that file
        // as well.
        caller.setParent(file);
    }

    /**
     * Builds an invocation of `f` with no receiver expression and parents it under `caller`, so
     * identifier arguments are read as `caller`'s locations. The named parameters name the
     * trailing arguments: three arguments with names `[c]` make the last one `c=`.
     */
    private ArMethodInvocationImpl mkInvocation(List<ArNode> arguments, List<String> namedParameters) {
        ArMethodInvocationImpl invocation = new ArMethodInvocationImpl(new ArIdentifierImpl("f"), null, arguments, false, null);
        invocation.setNamedParameters(namedParameters);
        invocation.setParent(caller);
        return invocation;
    }

    /**
     * Pairs one abstract value with the AR node it came from, which is the shape of each entry in
     * `ArgumentValues`.
     */
    private static Pair<Set<String>, ArNode> arg(String value, ArNode node) {
        return Pair.of(Set.of(value), node);
    }

    @Test
    void bindsPositionalArgumentsInOrderAndNamedOnesByName() {
        ArMethodImpl f = new ArMethodImpl("f", List.of("a", "b", "c"));
        f.setParent(file);
        ArIdentifierImpl x = new ArIdentifierImpl("x");
        ArStringLiteralImpl literal = new ArStringLiteralImpl("2");
        ArIdentifierImpl z = new ArIdentifierImpl("z");
        // f(x, "2", c=z)
        ArMethodInvocationImpl invocation = mkInvocation(List.of(x, literal, z), List.of("c"));
        // The receiver slot is null because `f` is called without a receiver. The values `X`, `2`
        // and `Z` line up one to one with the three argument nodes.
        var args = new AnalysisCompiler.ArgumentValues<>(null, List.of(arg("X", x), arg("2", literal), arg("Z", z)));
        // Accumulator that the binder writes into, read back through `getLiveMap` at the end.
        MemoryLocationMapping accu = new MemoryLocationMapping();

        // The type lookup passed last answers every FQN with an empty set, so no binding can
        // depend on resolved types.
        List<ParameterBinding<String>> bindings = new ParametersBinder(
                new ParametersBinder.ImplicitInstanceParameterHandlingStrategy("self"))
                .bind(f, invocation, args, accu, fqn -> Set.of());

        // `x` and the literal fill `a` and `b` by position, and `z` skips to `c` by its name, so
        // list order follows the parameter order here.
        assertEquals(List.of(new ParameterBinding<>(f, "a", Set.of("X")), new ParameterBinding<>(f, "b", Set.of("2")),
                new ParameterBinding<>(f, "c", Set.of("Z"))), bindings);
        // only identifier arguments are locations
        assertEquals(Map.of(f, Map.of("a", Map.of(caller, Set.of("x")), "c", Map.of(caller, Set.of("z")))),
                accu.getLiveMap());
    }

    @Test
    void explicitInstanceParameterTakesTheReceiver() {
        // Parenting `m` under a class makes it an instance method of `C`.
        ArClassImpl clazz = new ArClassImpl("C");
        clazz.setParent(file);
        ArMethodImpl m = new ArMethodImpl("m", List.of("self", "a"));
        m.setParent(clazz);
        ArIdentifierImpl x = new ArIdentifierImpl("x");
        ArIdentifierImpl z = new ArIdentifierImpl("z");
        // x.m(z)
        ArMethodInvocationImpl invocation = mkInvocation(List.of(z), List.of());
        // This time the receiver slot is filled: `x` carries the value `C`.
        var args = new AnalysisCompiler.ArgumentValues<>(arg("C", x), List.of(arg("Z", z)));

        List<ParameterBinding<String>> bindings = new ParametersBinder(
                new ParametersBinder.ExplicitInstanceParameterHandlingStrategy())
                .bind(m, invocation, args, new MemoryLocationMapping(), fqn -> Set.of());

        // The receiver binding comes after the positional one, and `z` goes to `a` because the
        // declared `self` is left for the receiver.
        assertEquals(List.of(new ParameterBinding<>(m, "a", Set.of("Z")), new ParameterBinding<>(m, "self", Set.of("C"))),
                bindings);
    }

    @Test
    void aStaticTargetTakesTheReceiverOnlyWhenTheInvocationRequiresIt() {
        ArMethodImpl f = new ArMethodImpl("f", List.of("a"));
        f.setParent(file);
        ArIdentifierImpl x = new ArIdentifierImpl("x");
        ArIdentifierImpl z = new ArIdentifierImpl("z");
        var args = new AnalysisCompiler.ArgumentValues<>(arg("R", x), List.of(arg("Z", z)));
        // Implicit strategy that binds a receiver under the name `this`, which `f` never declares.
        ParametersBinder binder = new ParametersBinder(new ParametersBinder.ImplicitInstanceParameterHandlingStrategy("this"));
        // x.f(z), once plain and once flagged by the code that built it
        ArMethodInvocationImpl plain = mkInvocation(List.of(z), List.of());
        // Uses a fresh `z` node so the two invocations share no argument node.
        ArMethodInvocationImpl flagged = mkInvocation(List.of(new ArIdentifierImpl("z")), List.of());
        // The flag on the invocation alone decides whether the receiver is bound, because `f` is
        // the same in both calls.
        flagged.setLanguageSpecificData("requireImplicitReceiverParameterBinding", true);

        // Without the flag, the receiver value `R` is dropped and only `a` is bound.
        assertEquals(List.of(new ParameterBinding<>(f, "a", Set.of("Z"))),
                binder.bind(f, plain, args, new MemoryLocationMapping(), fqn -> Set.of()));
        // With the flag, `R` is appended under the strategy's name `this`, after the positional
        // binding.
        assertEquals(List.of(new ParameterBinding<>(f, "a", Set.of("Z")), new ParameterBinding<>(f, "this", Set.of("R"))),
                binder.bind(f, flagged, args, new MemoryLocationMapping(), fqn -> Set.of()));
    }
}
