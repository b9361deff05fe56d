/*
 * Builds a small AR program by hand and runs one interprocedural type analysis over it. main links
 * the nodes of a file and of a one-parameter method, then hands InterproceduralSolver a
 * TypeAnalysis. TypeAnalysis supplies the transfer function for each node, the parameter binding
 * at calls, a name-based call site resolver and a printing listener. ExampleProjectContext gives
 * it heuristic limits, a state cache and a parameters binder. Each interprocedural edge the solver
 * reports is stored in the shared callGraph, which main reads only after solve returns.
 */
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
import io.mend.analysis.ProjectContext;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IBatchService;
import io.mend.analysis.intf.IFqnLanguageMatcher;
import io.mend.analysis.intf.IMatchContext;
import io.mend.analysis.intf.IMemoryAnalysisSolution;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisCompiler;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.solver.impl.InterproceduralSolver;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.analysis.solver.impl.StatePropagationListener;
import io.mend.analysis.solver.impl.WorkList;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.Language;
import io.mend.core.dto.BatchEntryStats;
import io.mend.core.util.Pair;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The io.mend engine in short: builds the AR program of a file whose body is
 * {@code v = "secret"; sink(v)}, with {@code sink(p) { q = p }}, runs InterproceduralSolver from the startup helper of the file's
 * entry with a small type analysis, and prints the values that reach sink's parameter and the
 * call graph's edges.
 * Run: java -cp reachability/target/reachability.jar examples/SolverExample.java
 */
public class SolverExample {

    public static void main(String[] args) {
        // The file is the only start type; its entry and exit nodes frame the top-level body.
        ArFileImpl file = new ArFileImpl(Language.Java, "/example/Main.java");
        // sink has one parameter, p. setParent puts it under the file, whose containing type the
        // resolver later asks for the name "sink".
        ArMethodImpl sink = new ArMethodImpl("sink", List.of("p"));
        sink.setParent(file);
        // Entry is connected to exit before any statement is inserted, so each insertion that
        // follows goes after a node already on that path.
        sink.getEntryNode().connect(sink.getExitNode());
        // a method without a body is not called
        ArUtils.insertArStatementAfterPivot(ArUtils.mkAssignment("q", ArUtils.mkIdentifier("p", null)), sink, sink.getEntryNode());
        file.getEntryNode().connect(file.getExitNode());
        // The assignment node is kept because it is the pivot for the call inserted next. The file
        // body therefore runs entry, v = "secret", sink(v), exit.
        ArNode assignment = ArUtils.mkAssignment("v", new ArStringLiteralImpl("secret"));
        ArUtils.insertArStatementAfterPivot(assignment, file, file.getEntryNode());
        ArUtils.insertArStatementAfterPivot(ArUtils.mkMethodInvocation(ArUtils.mkIdentifier("sink", null),
                List.of(ArUtils.mkIdentifier("v", null))), file, assignment);

        // the solver enters each start type through its startup helper, which runs the file's body
        TypeAnalysis analysis = new TypeAnalysis(file);
        // The file starts from an empty state. The step callback always answers false and the
        // invocation callback does nothing, so printing comes only from the listener and from the
        // call-graph loop below.
        new InterproceduralSolver<>(new BatchEntryStats(1, 1, file.getFilepath()), analysis, steps -> false,
                (invocation, target) -> { }).solve(Map.of(file, analysis.newInitState()));

        // Every call site recorded through onInterproceduralEdge is walked, and each of its
        // targets is printed as caller type name, then target name.
        analysis.callGraph.getInvocationToCallSites().values().forEach(site -> site.getTargets().forEach(target ->
                System.out.println("call graph edge: " + site.getInvocation().getContainingType().getName()
                        + " -> " + target.getName())));
    }

    /**
     * A type analysis: a literal's value is its Java type, an assignment copies values, and a call
     * binds the argument values to the parameters.
     */
    static class TypeAnalysis extends AnalysisCompiler<TypeAnalysisValue> implements ITypeAnalysisSolution {
        /**
         * Field initializers run in textual order, so projectContext must stay above workList and
         * solverState, whose initializers read it; declared later, it would still be null there.
         */
        final ProjectContext projectContext = new ExampleProjectContext();
        final WorkList<TypeAnalysisValue> workList = new WorkList<>(projectContext.getHeuristicLimits());
        /**
         * The solver state starts from the bottom state for the TYPE kind and caches through the
         * project's state cache.
         */
        final SolverState<TypeAnalysisValue> solverState = new SolverState<>(AnalysisState.mkBottom(), AnalysisKind.TYPE,
                projectContext.getProjectStateCache(),
                new StateCacheManager<>(projectContext.getProjectStateCache().getAllBatchesStateCache()));
        final UnsynchronizedAnalysisStateCanonifier canonifier = new UnsynchronizedAnalysisStateCanonifier();
        /**
         * Assigned in the constructor because the call graph needs the entry file.
         */
        final CallGraph<TypeAnalysisValue> callGraph;
        /**
         * Resolves each invocation to at most one target and tracks no call or file depth.
         */
        final ICallSiteResolver<TypeAnalysisValue> resolver = new ICallSiteResolver<>() {
            public Set<ICallTarget> getTargets(ArInvocation invocation, AnalysisState<TypeAnalysisValue> state) {
                // A synthetic invocation already carries its target. Any other invocation must be
                // an ArMethodInvocation whose target is an ArIdentifier, or the casts throw
                // ClassCastException; its name is looked up among the types accessible from the
                // caller.
                ArType target = invocation instanceof ArSyntheticInvocationImpl synthetic ? synthetic.getTarget()
                        : invocation.getContainingType().getAccessibleType(((ArIdentifier) ((ArMethodInvocation) invocation).getTarget()).getName());
                // A name that resolves to nothing gives an empty set, so the call gets no callee;
                // a found type becomes one target flagged NO_LIMITS_HIT.
                return null == target ? Set.of() : Set.of(new ArTypeCallTarget(target, AnalysisLimitsFlags.NO_LIMITS_HIT, false));
            }

            // This and the depth queries below are constants: the setting is ignored, every depth
            // is 0 and no limit is ever reported hit.
            public void setLocalAnalysisOnly(boolean localAnalysisOnly) {
            }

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

        /**
         * The call graph is rooted at the entry file alone.
         */
        TypeAnalysis(ArFile entry) {
            callGraph = new CallGraph<>(List.of(entry));
        }

        /**
         * A literal's value is the class name of its Java value; for a String value such as
         * "secret" that is java.lang.String. An identifier's values are the state's mappings under
         * its containing type and name, and any other node yields an empty set.
         */
        static Set<TypeAnalysisValue> valuesOf(ArNode node, AnalysisState<TypeAnalysisValue> state) {
            if (node instanceof ArLiteral<?> literal) {
                return Set.of(new TypeAnalysisValue(literal.getValue().getClass().getName()));
            }
            return node instanceof ArIdentifier id ? state.resolveMappings(id.getContainingType(), id.getName()) : Set.of();
        }

        /**
         * The transformer copies an assignment's right-hand values onto its identifier left-hand
         * side and passes every other node, the call included, through unchanged. Trace: v =
         * "secret" maps (file, v) to {java.lang.String}; in sink, q = p copies whatever p holds.
         */
        public Transformer<AnalysisState<TypeAnalysisValue>> compile(ArNode node, AnalysisState<TypeAnalysisValue> stateAtEntry,
                                                                     ICallSiteResolver<TypeAnalysisValue> callSiteResolver) {
            return state -> {
                // Working on a clone leaves the incoming state as it was, so a state the solver
                // passes in is never changed by a transfer.
                AnalysisState<TypeAnalysisValue> result = state.clone();
                if (node instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier lhs) {
                    // The right side is read from the incoming state, not from result, and
                    // setMappings replaces the left side's earlier values instead of adding to
                    // them.
                    result.setMappings(lhs.getContainingType(), lhs.getName(), valuesOf(assignment.getRhs(), state));
                }
                return result;
            };
        }

        /**
         * Unless the invocation is a method call and the target a method, the callee starts from
         * the caller's state as is. Otherwise each argument is evaluated in the caller's state and
         * paired with its node, and the binder maps the pairs onto parameters. Trace: sink(v) with
         * v -> {java.lang.String} gives (sink, p) -> {java.lang.String}.
         */
        public AnalysisState<TypeAnalysisValue> getStateWithParameterBindings(AnalysisState<TypeAnalysisValue> stateAtInvocation,
                                                                              ArInvocation invocation, ICallTarget target,
                                                                              MemoryLocationMapping mappingAccu) {
            if (!(invocation instanceof ArMethodInvocation call && target.getArType() instanceof ArMethod method)) {
                return stateAtInvocation;
            }
            var arguments = new ArgumentValues<>(null,
                    call.getArguments().stream().map(a -> Pair.of(valuesOf(a, stateAtInvocation), a)).toList());
            // The callee state begins empty and holds only parameter mappings, so caller locals
            // such as v are not visible inside the callee.
            AnalysisState<TypeAnalysisValue> result = new AnalysisState<>();
            // The last argument gives an empty set for every fqn.
            projectContext.getParametersBinder().bind(method, call, arguments, mappingAccu, fqn -> Set.of())
                    .forEach(binding -> result.setMappings(method, binding.parameterName(), binding.values()));
            return result;
        }

        /**
         * Only the invocation hook acts; the intraprocedural and exit hooks do nothing.
         */
        public List<StatePropagationListener<TypeAnalysisValue>> getStatePropagationListeners() {
            return List.of(new StatePropagationListener<>() {
                public void onIntraPropagation(ArNode from, ArNode to, AnalysisState<TypeAnalysisValue> before,
                                               AnalysisState<TypeAnalysisValue> after) {
                }

                public void onInvocationInterPropagation(ArInvocation invocation, ArType callee,
                                                         AnalysisState<TypeAnalysisValue> callerState,
                                                         AnalysisState<TypeAnalysisValue> calleeEntryState,
                                                         MemoryLocationMapping locationMapping) {
                    // For a method callee, each parameter is printed with the values the callee
                    // entry state holds for it under that method.
                    if (callee instanceof ArMethod method) {
                        method.getParameters().forEach(parameter -> System.out.println("values reaching "
                                + method.getName() + "(" + parameter + "): " + calleeEntryState.getMappings(method, parameter)));
                    }
                }

                public void onExitInterPropagation(ArExitNode exitNode, ArInvocation invocation,
                                                   AnalysisState<TypeAnalysisValue> calleeExitState,
                                                   AnalysisState<TypeAnalysisValue> callerState,
                                                   AnalysisState<TypeAnalysisValue> resultState,
                                                   MemoryLocationMapping locationMapping) {
                }
            });
        }

        /**
         * Every interprocedural edge the solver reports lands in callGraph, which both main and
         * getTargets read.
         */
        public void onInterproceduralEdge(ArInvocation invocation, ICallTarget target, AnalysisState<TypeAnalysisValue> state) {
            callGraph.addTarget(invocation, target, state);
        }

        /**
         * Arguments map to parameters by position, with no offset for a receiver.
         */
        public int mkArgIdxFromParamIdxOrMinus2(String paramName, int paramIdx, ArMethodInvocation invocation, ArType calledType) {
            return paramIdx;
        }

        public IProjectContext getProjectContext() {
            return projectContext;
        }

        public AnalysisKind getAnalysisKind() {
            return AnalysisKind.TYPE;
        }

        /**
         * Both initial states are empty; the given entry points do not change them.
         */
        public AnalysisState<TypeAnalysisValue> newInitState(Set<EntryPointInfo> entryPoints) {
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

        /**
         * The analysis serves as its own type analysis solution.
         */
        public ITypeAnalysisSolution getTypeAnalysisSolution() {
            return this;
        }

        /**
         * Resolves mappings with valuesOf, so it follows the same rules as the transformers.
         */
        public IMappingsResolver<TypeAnalysisValue> getMappingsResolver() {
            return TypeAnalysis::valuesOf;
        }

        public CallGraph<TypeAnalysisValue> getCallGraph() {
            return callGraph;
        }

        /**
         * Scans every recorded call site, keeps those whose invocation lies in caller, and unions
         * their targets; a caller with no recorded calls gets an empty set.
         */
        public Set<ArType> getTargets(ArType caller) {
            return callGraph.getInvocationToCallSites().values().stream()
                    .filter(site -> caller.equals(site.getInvocation().getContainingType()))
                    .flatMap(site -> site.getTargets().stream()).collect(java.util.stream.Collectors.toSet());
        }
    }

    /**
     * A Java project context without parser, batches or entry point finding.
     */
    static class ExampleProjectContext extends ProjectContext {
        ExampleProjectContext() {
            // The context is rooted at /example with the default heuristic limits.
            super(Path.of("/example"), null, null, HeuristicLimits.mkDefault(), null);
        }

        public Language getLanguage() {
            return Language.Java;
        }

        /**
         * The example uses the limits, the state cache and the parameters binder inherited from
         * ProjectContext. The matcher and factories here return null, and no type counts as an
         * entry type.
         */
        public IFqnLanguageMatcher getLanguageFqnMatcher() {
            return null;
        }

        public boolean isReachabilityEntryType(ArType arType) {
            return false;
        }

        public boolean isToBeTreatedLikeAPublicFunctionForEntryPointFinding(ArType arType) {
            return false;
        }

        public IBatchService mkBatchService() {
            return null;
        }

        public IMatchContext mkMatchContext(ITypeAnalysisSolution typeAnalysisSolution,
                                            IMemoryAnalysisSolution memoryAnalysisSolution, IParser parser) {
            return null;
        }

        public IParser mkNewParser() {
            return null;
        }

        public ITypeAnalysisCompiler mkNewTypeAnalysisCompiler(IParser parser, StateCacheManager<TypeAnalysisValue> stateCacheManager,
                                                               int maxDepthPerPattern, int tb, boolean createStatsToBeReported) {
            return null;
        }
    }
}
