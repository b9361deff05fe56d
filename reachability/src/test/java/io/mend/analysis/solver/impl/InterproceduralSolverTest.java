/*
 * Runs the interprocedural solver on a two-method program in which main passes its parameter to
 * callee, whose body copies it into the return variable, then checks values, summaries and call
 * graph edges. A hand-written type analysis compiler supplies everything the solver asks for: each
 * assignment copies the identifier values of its right side, calls resolve to a fixed target, and
 * arguments are bound to parameters through the project's parameter binder. Listeners record the
 * states the solver passes between nodes, so tests can inspect them after solve returns.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisLimitsFlags;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.CallGraph;
import io.mend.analysis.ICallSiteResolver;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.IMappingsResolver;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.SimpleProjectContext;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.Language;
import io.mend.core.dto.BatchEntryStats;
import io.mend.core.util.Pair;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterproceduralSolverTest {
    private static final TypeAnalysisValue FOO = new TypeAnalysisValue("Foo");
    /**
     * Name of the variable that holds a method's return value; callee writes it, and the first
     * test checks that main's r is mapped onto it.
     */
    private static final String RET = "_ws_tmp_var_:ret";

    private final ArFileImpl file = new ArFileImpl(Language.Java, "/project/Main.java");
    private final ArMethodImpl main = new ArMethodImpl("main", List.of("x"));
    private final ArMethodImpl callee = new ArMethodImpl("callee", List.of("p"));
    /**
     * The invocation in main; its result identifier r is attached in the constructor, and the
     * resolver recognizes the call by identity.
     */
    private final ArMethodInvocationImpl call =
            new ArMethodInvocationImpl(new ArIdentifierImpl("callee"), null, List.of(new ArIdentifierImpl("x")), false, null);

    /** main(x) { r = callee(x) }  callee(p) { return p } */
    InterproceduralSolverTest() {
        // r is given the call as parent so it is part of main's node tree like the other nodes.
        ArIdentifierImpl r = new ArIdentifierImpl("r");
        call.setIdentifierForResult(r);
        r.setParent(call);
        body(main, call);
        body(callee, new ArAssignmentImpl(new ArIdentifierImpl(RET), new ArIdentifierImpl("p")));
    }

    /**
     * Gives a method a one-statement body, in this order: parent links, statement list,
     * entry-to-statement-to-exit edges, and finally initialize, so that initialize sees the
     * finished body.
     */
    private void body(ArMethodImpl method, ArNode statement) {
        method.setParent(file);
        statement.setParent(method);
        method.getStatements().add(statement);
        method.getEntryNode().connect(statement);
        statement.connect(method.getExitNode());
        method.initialize(Language.Java);
    }

    private static ArType scopeOf(ArIdentifier identifier) {
        // Uses the scope initialize resolved for the identifier, else the type that contains it,
        // because values are stored per scope and name.
        return null != identifier.getScopeOrNull() ? identifier.getScopeOrNull() : identifier.getContainingType();
    }

    private static Set<TypeAnalysisValue> valuesOf(ArNode node, AnalysisState<TypeAnalysisValue> state) {
        // Only identifiers carry values in this analysis; any other node yields an empty set.
        return node instanceof ArIdentifier id ? state.resolveMappings(scopeOf(id), id.getName()) : Set.of();
    }

    /** A type analysis in which an assignment copies the values of an identifier. */
    class CopyingTypeAnalysisCompiler extends AnalysisCompiler<TypeAnalysisValue> implements ITypeAnalysisSolution {
        /**
         * The compiler owns all solver infrastructure, and each test builds a fresh one, so no
         * state carries over between tests.
         */
        final SimpleProjectContext projectContext = new SimpleProjectContext(Language.Java, Path.of("/project"), null);
        final WorkList<TypeAnalysisValue> workList = new WorkList<>(projectContext.getHeuristicLimits());
        final SolverState<TypeAnalysisValue> solverState = new SolverState<>(AnalysisState.mkBottom(), AnalysisKind.TYPE,
                projectContext.getProjectStateCache(),
                new StateCacheManager<>(projectContext.getProjectStateCache().getAllBatchesStateCache()));
        final UnsynchronizedAnalysisStateCanonifier canonifier = new UnsynchronizedAnalysisStateCanonifier();
        /**
         * The call graph is built for main, the entry every test passes to solve.
         */
        final CallGraph<TypeAnalysisValue> callGraph = new CallGraph<>(List.of(main));
        final List<StatePropagationListener<TypeAnalysisValue>> listeners = new ArrayList<>();
        final ICallSiteResolver<TypeAnalysisValue> resolver = new ICallSiteResolver<>() {
            public Set<ICallTarget> getTargets(ArInvocation invocation, AnalysisState<TypeAnalysisValue> state) {
                // The real call resolves to callee; any other invocation must be synthetic and
                // resolves to the target it carries.
                ArType target = invocation == call ? callee : ((ArSyntheticInvocationImpl) invocation).getTarget();
                return Set.of(new ArTypeCallTarget(target, AnalysisLimitsFlags.NO_LIMITS_HIT, false));
            }

            public void setLocalAnalysisOnly(boolean localAnalysisOnly) {
            }

            // Depth reporting is stubbed to zero, with no limit reported as hit.
            public int getMaximalCallDepthActuallyReached() {
                return 0;
            }

            public boolean getMaximalCallDepthLimitWasHit() {
                return false;
            }

            public int getFileDepth(ArFile fileOrNull) {
                return 0;
            }

            public int getCallDepth(ArType type) {
                return 0;
            }
        };

        public List<StatePropagationListener<TypeAnalysisValue>> getStatePropagationListeners() {
            return listeners;
        }

        public IProjectContext getProjectContext() {
            return projectContext;
        }

        public AnalysisKind getAnalysisKind() {
            return AnalysisKind.TYPE;
        }

        public AnalysisState<TypeAnalysisValue> newInitState(Set<io.mend.analysis.entries.EntryPointInfo> entryPoints) {
            return new AnalysisState<>();
        }

        public AnalysisState<TypeAnalysisValue> newInitState() {
            return new AnalysisState<>();
        }

        public ICallSiteResolver<TypeAnalysisValue> getCallSiteResolver() {
            return resolver;
        }

        public WorkList<TypeAnalysisValue> getWorkList() {
            return workList;
        }

        public SolverState<TypeAnalysisValue> getSolverState() {
            return solverState;
        }

        public UnsynchronizedAnalysisStateCanonifier getAnalysisStateCanonifier() {
            return canonifier;
        }

        public ITypeAnalysisSolution getTypeAnalysisSolution() {
            return this;
        }

        public IMappingsResolver<TypeAnalysisValue> getMappingsResolver() {
            // Resolves an argument node to its values the same way the transfer function reads
            // right-hand sides.
            return InterproceduralSolverTest::valuesOf;
        }

        public Transformer<AnalysisState<TypeAnalysisValue>> compile(ArNode node, AnalysisState<TypeAnalysisValue> stateAtEntry,
                                                                     ICallSiteResolver<TypeAnalysisValue> callSiteResolver) {
            // The transformer clones the incoming state, so the state it was given is never
            // changed; only an assignment to a plain identifier alters the copy.
            return state -> {
                AnalysisState<TypeAnalysisValue> result = state.clone();
                if (node instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier lhs) {
                    // The left side's values are replaced, not joined, with those of the right
                    // side read from the incoming state; for example, in callee the return
                    // variable gets the values of p.
                    result.setMappings(scopeOf(lhs), lhs.getName(), valuesOf(assignment.getRhs(), state));
                }
                return result;
            };
        }

        public void onInterproceduralEdge(ArInvocation invocation, ICallTarget target,
                                          AnalysisState<TypeAnalysisValue> stateAtInvocation) {
            // Records each call edge the solver follows, which getCallers and getTargets later
            // query.
            callGraph.addTarget(invocation, target, stateAtInvocation);
        }

        public AnalysisState<TypeAnalysisValue> getStateWithParameterBindings(AnalysisState<TypeAnalysisValue> stateAtInvocation,
                                                                              ArInvocation invocation, ICallTarget target,
                                                                              MemoryLocationMapping mappingAccu) {
            // Only method invocations into methods bind parameters; any other edge passes the
            // caller state through unchanged.
            if (!(invocation instanceof ArMethodInvocation mi && target.getArType() instanceof ArMethod method)) {
                return stateAtInvocation;
            }
            // Each argument is paired with its current values; for the call in main that is x with
            // {Foo}.
            var args = new AnalysisCompiler.ArgumentValues<>(null,
                    mi.getArguments().stream().map(a -> Pair.of(valuesOf(a, stateAtInvocation), a)).toList());
            // The callee entry state is new and holds only the parameter bindings, under the
            // callee as scope, so none of main's mappings enter callee; for the call in main, p
            // maps to {Foo}.
            AnalysisState<TypeAnalysisValue> result = new AnalysisState<>();
            projectContext.getParametersBinder().bind(method, mi, args, mappingAccu, fqn -> Set.of())
                    .forEach(binding -> result.setMappings(method, binding.parameterName(), binding.values()));
            return result;
        }

        public int mkArgIdxFromParamIdxOrMinus2(String paramName, int paramIdx, ArMethodInvocation invocation, ArType calledType) {
            // Parameters map to arguments by position.
            return paramIdx;
        }

        public CallGraph<TypeAnalysisValue> getCallGraph() {
            return callGraph;
        }

        public Set<ArType> getTargets(ArType caller) {
            // Collects the targets of every recorded call site whose invocation lies in caller;
            // for main that is {callee}.
            return callGraph.getInvocationToCallSites().values().stream()
                    .filter(callSite -> caller.equals(callSite.getInvocation().getContainingType()))
                    .flatMap(callSite -> callSite.getTargets().stream()).collect(Collectors.toSet());
        }
    }

    /** Observes nothing; each test overrides what it observes. */
    static class Listener implements StatePropagationListener<TypeAnalysisValue> {
        public void onIntraPropagation(ArNode from, ArNode to, AnalysisState<TypeAnalysisValue> before,
                                       AnalysisState<TypeAnalysisValue> after) {
        }

        public void onInvocationInterPropagation(ArInvocation invocation, ArType calleeType,
                                                 AnalysisState<TypeAnalysisValue> callerState,
                                                 AnalysisState<TypeAnalysisValue> calleeEntryState,
                                                 MemoryLocationMapping locationMapping) {
        }

        public void onExitInterPropagation(ArExitNode exitNode, ArInvocation invocation,
                                           AnalysisState<TypeAnalysisValue> calleeExitState,
                                           AnalysisState<TypeAnalysisValue> callerState,
                                           AnalysisState<TypeAnalysisValue> resultState,
                                           MemoryLocationMapping locationMapping) {
        }
    }

    @Test
    void valueFlowsFromTheEntryMethodThroughTheCallIntoTheCalleeSummaryAndBack() {
        CopyingTypeAnalysisCompiler compiler = new CopyingTypeAnalysisCompiler();
        List<AnalysisState<TypeAnalysisValue>> calleeSummaries = new ArrayList<>();
        List<AnalysisState<TypeAnalysisValue>> statesAfterCall = new ArrayList<>();
        List<MemoryLocationMapping> mappingsAfterCall = new ArrayList<>();
        // Keeps only exits back into the call in main and ignores exits into any other invocation.
        compiler.listeners.add(new Listener() {
            @Override
            public void onExitInterPropagation(ArExitNode exitNode, ArInvocation invocation,
                                               AnalysisState<TypeAnalysisValue> calleeExitState,
                                               AnalysisState<TypeAnalysisValue> callerState,
                                               AnalysisState<TypeAnalysisValue> resultState,
                                               MemoryLocationMapping locationMapping) {
                if (invocation == call) {
                    calleeSummaries.add(calleeExitState);
                    statesAfterCall.add(resultState);
                    mappingsAfterCall.add(locationMapping);
                }
            }
        });
        AnalysisState<TypeAnalysisValue> startState = new AnalysisState<>();
        // x starts as {Foo} in main's scope, the value that should reach callee's return variable
        // and then r.
        startState.setMappings(main, "x", Set.of(FOO));

        // The step callback always returns false and the edge callback ignores its input, so
        // neither affects the result.
        new InterproceduralSolver<>(new BatchEntryStats(1, 1, "Main.java"), compiler, steps -> false, (invocation, target) -> { })
                .solve(Map.of(main, startState));

        // Exactly one exit from callee was propagated back into the call.
        assertEquals(1, calleeSummaries.size());
        assertEquals(Set.of(FOO), calleeSummaries.get(0).getMappings(callee, RET));
        assertEquals(Set.of(FOO), statesAfterCall.get(0).getMappings(main, "r"));
        // The location mapping ties main's r to callee's return variable, which is how the callee
        // value reaches r.
        assertEquals(Map.of(callee, Set.of(RET)), mappingsAfterCall.get(0).getLiveMap().get(main).get("r"));
        assertEquals(Set.of(call), compiler.getCallGraph().getCallers(callee));
        assertEquals(Set.of(callee), compiler.getTargets(main));
    }

    @Test
    void theStartupHelperOfTheEntryRunsTheFileBody() {
        // the file body: y = x
        ArAssignmentImpl fileStatement = new ArAssignmentImpl(new ArIdentifierImpl("y"), new ArIdentifierImpl("x"));
        // Wires the file a one-statement body like the methods get, without calling initialize.
        fileStatement.setParent(file);
        file.getStatements().add(fileStatement);
        file.getEntryNode().connect(fileStatement);
        fileStatement.connect(file.getExitNode());
        CopyingTypeAnalysisCompiler compiler = new CopyingTypeAnalysisCompiler();
        List<AnalysisState<TypeAnalysisValue>> statesAfterFileStatement = new ArrayList<>();
        compiler.listeners.add(new Listener() {
            @Override
            public void onIntraPropagation(ArNode from, ArNode to, AnalysisState<TypeAnalysisValue> before,
                                           AnalysisState<TypeAnalysisValue> after) {
                // Records the state leaving the file statement, which exists only if that body was
                // run.
                if (from == fileStatement) {
                    statesAfterFileStatement.add(after);
                }
            }
        });
        AnalysisState<TypeAnalysisValue> startState = new AnalysisState<>();
        // x is set in the file's scope, not main's, so y gets {Foo} only when the file body runs
        // on this start state.
        startState.setMappings(file, "x", Set.of(FOO));

        new InterproceduralSolver<>(new BatchEntryStats(1, 1, "Main.java"), compiler, steps -> false, (invocation, target) -> { })
                .solve(Map.of(main, startState));

        assertEquals(Set.of(FOO), statesAfterFileStatement.get(0).getMappings(file, "y"));
    }

    @Test
    void aFileSummaryKeptForAllBatchesHasNotGrownWhenItComesAgain() {
        // Calls the summary update directly, without solve, on a solver with a fresh compiler.
        InterproceduralSolver<TypeAnalysisValue> solver = new InterproceduralSolver<>(new BatchEntryStats(1, 1, "Main.java"),
                new CopyingTypeAnalysisCompiler(), steps -> false, (invocation, target) -> { });
        AnalysisState<TypeAnalysisValue> summary = new AnalysisState<>();
        // The summary maps the file's y to {Foo}; a clone is passed each time so the solver gets a
        // distinct object per call.
        summary.setMappings(file, "y", Set.of(FOO));

        // a file entered with an empty state: its summary is kept for all batches
        assertTrue(solver.updateSummaryOfCurrentType(new AnalysisState<>(), summary.clone(), file, 0));
        // The same summary again adds nothing, so the update returns false, whereas the first call
        // returned true because the stored summary grew.
        assertFalse(solver.updateSummaryOfCurrentType(new AnalysisState<>(), summary.clone(), file, 0));
    }
}
