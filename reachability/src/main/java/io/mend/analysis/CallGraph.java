/*
 * Records, for each invocation, which target types it was resolved to and the analysis states at
 * which each target was reached, plus a reverse index from target type to the invocations that
 * call it. addTarget is the only method shown that fills these structures: it adds the target to
 * the type set, the call site, the callers index and, for isolating targets, the per-target
 * entry-state processor and callback binders. Lookups go through getCallSite, which also emits
 * trace output when tracing is on. The isolating-call, binder and predicate-rule maps are
 * transient, so serialization does not write them.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CallGraph<T extends Serializable> implements Serializable {
	private static final long serialVersionUID = 3495502273377887651L;
	private final List<ArType> entryTypes;
	private final Set<ArType> types;

	private final Map<ArInvocation, CallSite<T>> invocationToCallSites = new HashMap<>();

	/**
	 * Keyed by invocation, then by the target type's getId(), so one invocation can hold a
	 * different processor for each target type.
	 */
	private final transient Map<ArInvocation, Map<Integer, IEntryStateProcessor>> isolatingCalls = new HashMap<>();

	/**
	 * Callback argument binders of isolating call targets.
	 *
	 * callbacksArgumentsResolvers[ArInvocation][TypeId][ArgPos]
	 */
	private final transient Map<ArInvocation, Map<Integer, Map<Integer, CallbackArgumentBinder<T>>>> callbacksArgumentsResolvers = new HashMap<>();

	/**
	 * Protocol rule ids registered per invocation for reflecting predicate conditions.
	 */
	private final transient Map<ArInvocation, Set<String>> reflectPredicateConditionRuleIdsByInvocation = new HashMap<>();

	/**
	 * Reverse index from target type to calling invocations; LinkedHashSet keeps invocations in
	 * the order they were first added and drops duplicates.
	 */
	private final Map<ArType, Set<ArInvocation>> callers = new HashMap<>();

	public CallGraph(final List<ArType> entryTypes) {
		// List.copyOf gives an unmodifiable copy and throws on a null list or null elements; the
		// type set starts with the entry types in order.
		this.entryTypes = List.copyOf(entryTypes);
		this.types = new LinkedHashSet<>(entryTypes);
	}

	/**
	 * The empty-map default avoids a NullPointerException for an unknown invocation; the result is
	 * null when no isolating target with that id was registered for it.
	 */
	public IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(final ArInvocation invocation, final ArType called) {
		return isolatingCalls
			.getOrDefault(invocation, Map.of())
			.get(called.getId());
	}

	/**
	 * Unlike the processor lookup, this returns an empty map instead of null when nothing is
	 * registered.
	 */
	public Map<Integer, CallbackArgumentBinder<T>> getCallbackArgumentBinders(final ArInvocation invocation, final ArType called) {
		return callbacksArgumentsResolvers
			.getOrDefault(invocation, Map.of())
			.getOrDefault(called.getId(), Map.of());
	}

	public void registerReflectPredicateCondition(final ArInvocation invocation, final String protocolRuleId) {
		// Registering the same rule id twice for one invocation stores it once.
		reflectPredicateConditionRuleIdsByInvocation.computeIfAbsent(invocation, x -> new HashSet<>()).add(protocolRuleId);
	}

	public boolean shouldReflectPredicateCondition(final ArInvocation invocation) {
		return !reflectPredicateConditionRuleIdsByInvocation.getOrDefault(invocation, Set.of()).isEmpty();
	}

	/**
	 * For a registered invocation this returns the stored set itself, so changes to it change the
	 * registry; otherwise it returns an immutable empty set.
	 */
	public Set<String> getReflectPredicateConditionRuleIds(final ArInvocation invocation) {
		return reflectPredicateConditionRuleIdsByInvocation.getOrDefault(invocation, Set.of());
	}

	public boolean hasAnyReflectPredicateConditionRegistrations() {
		return !reflectPredicateConditionRuleIdsByInvocation.isEmpty();
	}

	public Map<ArType, Set<ArInvocation>> getCallers() {
		return callers;
	}

	public Map<ArInvocation, CallSite<T>> getInvocationToCallSites() {
		return invocationToCallSites;
	}

	public void addTarget(final ArInvocation invocation, final ICallTarget target, final AnalysisState<T> invocationState) {
		// Map size is only measured when tracing is enabled; -1 otherwise.
		final int mapSizeBefore = DebugHelper.TYPE_ANALYSIS_TRACE_ENABLED ? invocationToCallSites.size() : -1;
		// Every added target joins the type set, so getTypes covers entry types plus all targets
		// seen.
		types.add(target.getArType());

		// CallSite::new receives the invocation key as its constructor argument; adding the same
		// target and state again leaves the call site unchanged.
		invocationToCallSites
			.computeIfAbsent(invocation, CallSite::new)
			.addTarget(target.getArType(), invocationState);

		this.callers
			.computeIfAbsent(target.getArType(), x -> new LinkedHashSet<>())
			.add(invocation);

		// Diagnostic-only: gated on TYPE_ANALYSIS_TRACE_ENABLED.
		if (DebugHelper.TYPE_ANALYSIS_TRACE_ENABLED) {
			DebugHelper.traceCallGraphAddTarget(
				invocation,
				target.getArType(),
				mapSizeBefore,
				invocationToCallSites.size()
			);
		}

		if (target instanceof MethodCallTargetIsolatingParametersFromArguments) {
			try {
				final MethodCallTargetIsolatingParametersFromArguments<T> isolatingCallTarget = (MethodCallTargetIsolatingParametersFromArguments<T>) target;
				// put replaces any entry already stored for the same invocation and target id, so
				// the last isolating target added wins.
				isolatingCalls
					.computeIfAbsent(invocation, x -> new HashMap<>())
					.put(target.getArType().getId(), isolatingCallTarget.getEntryStateProcessor());

				callbacksArgumentsResolvers
					.computeIfAbsent(invocation, x -> new HashMap<>())
					.put(target.getArType().getId(), isolatingCallTarget.getCallbackArgumentResolvers());
			} catch (final ClassCastException ignored) {
			}
		}
	}

	/**
	 * Returns the CallSite recorded for {@code invocation}, or null.
	 */
	public CallSite<T> getCallSite(final ArInvocation invocation) {
		final CallSite<T> result = invocationToCallSites.get(invocation);

		// Diagnostic-only: gated on TYPE_ANALYSIS_TRACE_ENABLED.
		if (DebugHelper.TYPE_ANALYSIS_TRACE_ENABLED) {
			if (null == result) {
				DebugHelper.traceCallGraphGetCallSiteMiss(
					invocation,
					invocationToCallSites.keySet()
				);
			} else {
				DebugHelper.traceCallGraphGetCallSiteHit(invocation);
			}
		}

		return result;
	}

	/**
	 * Returns null both when the invocation has no call site and when the call site has no entry
	 * for this target.
	 */
	public Set<AnalysisState<T>> getInvokingStates(final ArInvocation invocation, final ArType target) {
		final CallSite<T> callSite = getCallSite(invocation);
		if (callSite != null) {
			return callSite.getInvocationStates(target);
		}

		return null;
	}

	public Set<ArInvocation> getCallers(final ArType type) {
		// The default is a fresh set that is not stored, so adding to it does not change the
		// graph.
		return this.callers.getOrDefault(type, new LinkedHashSet<>());
	}

	public List<ArType> getEntryTypes() {
		return this.entryTypes;
	}

	public Set<ArType> getTypes() {
		// Read-only view: later addTarget calls show through it.
		return Collections.unmodifiableSet(this.types);
	}

	public static class CallSite<T extends Serializable> implements Serializable {
		private static final long serialVersionUID = -4323988559461837439L;

		private final ArInvocation invocation;
		private final Map<ArType, Set<AnalysisState<T>>> targetToInvocationStates;

		public CallSite(final ArInvocation invocation) {
			this.invocation = invocation;

			this.targetToInvocationStates = new HashMap<>();
		}

		public void addTarget(final ArType target, final AnalysisState<T> invocationState) {
			this.targetToInvocationStates
				.computeIfAbsent(target, t -> new HashSet<>())
				.add(invocationState);
		}

		public Set<ArType> getTargets() {
			// Key-set view backed by the map, so it reflects later addTarget and removeTarget
			// calls.
			return this.targetToInvocationStates.keySet();
		}

		/**
		 * Returns targets excluding ArExternalType entries.
		 */
		public Set<ArType> getNonExternalTargets() {
			// Builds a new set, so unlike getTargets it does not follow later changes.
			return this.targetToInvocationStates.keySet().stream()
				.filter(type -> !(type instanceof ArExternalType))
				.collect(Collectors.toSet());
		}

		public ArInvocation getInvocation() {
			return this.invocation;
		}

		/**
		 * Flattens the map; target A with states s1 and s2 yields the pairs (A, s1) and (A, s2).
		 */
		public Set<Pair<ArType, AnalysisState<T>>> getTargetToInvocationStatePairs() {
			return this.targetToInvocationStates.entrySet().stream()
				.flatMap(e -> e.getValue().stream().map(v -> new Pair<>(e.getKey(), v)))
				.collect(Collectors.toSet());
		}

		public Set<AnalysisState<T>> getInvocationStates(final ArType target) {
			return this.targetToInvocationStates.get(target);
		}

		/**
		 * Drops the target with all its states; the graph's callers index and type set are not
		 * touched here.
		 */
		public void removeTarget(final ArType target) {
			this.targetToInvocationStates.remove(target);
		}
	}
}
