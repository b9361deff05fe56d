/*
 * Tests the call graph, which records for each invocation its targets and the states it was
 * reached with. For targets that isolate parameters from arguments, it also records an entry-state
 * processor and callback argument binders. A second test hands a type-level dump a target that has
 * no file and requires the dump to finish without throwing.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.core.Language;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class CallGraphTest {

    @Test
    void recordsTargetsCallersAndIsolatingTargets() {
        ArMethodImpl entry = new ArMethodImpl("entry", List.of());
        ArMethodImpl plain = new ArMethodImpl("plain", List.of());
        ArMethodImpl isolated = new ArMethodImpl("isolated", List.of());
        ArInvocation call = new ArSyntheticInvocationImpl(plain, null, null);
        AnalysisState<TypeAnalysisValue> state = new AnalysisState<>();
        // This processor overrides nothing and relies on the interface defaults; only its identity
        // is checked below.
        IEntryStateProcessor processor = new IEntryStateProcessor() {};
        // The binder stub resolves nothing and links to argument index 1, the same key it is
        // registered under.
        CallbackArgumentBinder<TypeAnalysisValue> binder = new CallbackArgumentBinder<>() {
            public Set<TypeAnalysisValue> resolve(AnalysisCompiler.ArgumentValues<TypeAnalysisValue> values) {
                return Set.of();
            }

            public Integer getLinkedCallingMethodArgumentIndexOrNull() {
                return 1;
            }
        };

        // The entry methods seed the graph's list of types.
        CallGraph<TypeAnalysisValue> callGraph = new CallGraph<>(List.of(entry));
        // Both targets hang off one call site, and each is added with the same invoking state.
        callGraph.addTarget(call, new ArTypeCallTarget(plain, AnalysisLimitsFlags.NO_LIMITS_HIT, false), state);
        callGraph.addTarget(call, new MethodCallTargetIsolatingParametersFromArguments<>(
                isolated, AnalysisLimitsFlags.NO_LIMITS_HIT, processor, Map.of(1, binder)), state);

        // Types come out in the order they were first seen: the entry, then each target as it was
        // added.
        assertEquals(List.of(entry, plain, isolated), List.copyOf(callGraph.getTypes()));
        assertEquals(Set.of(call), callGraph.getCallers(isolated));
        assertEquals(Set.of(plain, isolated), callGraph.getCallSite(call).getTargets());
        assertEquals(Set.of(state), callGraph.getInvokingStates(call, plain));
        // A plain target has no processor; only the isolating target returns the one it was built
        // with.
        assertNull(callGraph.mkEntryStateProcessorForIsolatingCallsOrNull(call, plain));
        assertSame(processor, callGraph.mkEntryStateProcessorForIsolatingCallsOrNull(call, isolated));
        assertEquals(Map.of(1, binder), callGraph.getCallbackArgumentBinders(call, isolated));
    }

    @Test
    void theTypeLevelDumpPassesOverTargetsWithoutAFile() {
        ArMethodImpl entry = new ArMethodImpl("entry", List.of());
        // Only the entry has a file parent; the dummy external type it reports as its target has
        // none.
        entry.setParent(new ArFileImpl(Language.Java, "/project/Main.java"));
        CallGraph<TypeAnalysisValue> callGraph = new CallGraph<>(List.of(entry));
        ITypeAnalysisSolution solution = new ITypeAnalysisSolution() {
            public CallGraph<TypeAnalysisValue> getCallGraph() {
                return callGraph;
            }

            public Set<ArType> getTargets(ArType caller) {
                return caller == entry ? Set.of(ArExternalTypeImpl.DUMMY_EXTERNAL_TYPE) : Set.of();
            }
        };
        // The test only requires the dump to complete when one of the reported targets has no
        // file.
        assertDoesNotThrow(() -> DebugHelper.logCallGraphOnArTypeLevel(solution, 1, 1));
    }
}
