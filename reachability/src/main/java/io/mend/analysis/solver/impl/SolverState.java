/*
 * Caches what the solver computes per type and per node, keyed by entry state: full summaries,
 * partial summaries, widening-relevant summaries and the minimum path lengths that go with them.
 * Type summaries are kept as pairs of CacheStateIndex values issued by stateCacheManager and
 * resolved back to states on read. When the all-batches cache is enabled and the target is an
 * ArFile with an empty entry state, the summary and its path length also go to the shared
 * projectStateCache, keyed by analysis kind and type. Absent summaries read as bottom and absent
 * lengths as NO_MIN_PATH_LENGTH.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.StartStateWithLimits;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.MinPathLengthPolicy;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SolverState<V extends Serializable> {
	private final AnalysisState<V> bottom;
	private final AnalysisKind analysisKind;
	/**
	 * Inner keys and values are indices, not states, so a lookup first has to turn the entry state
	 * into an index through stateCacheManager.
	 */
	private final Map<ArType, Map<CacheStateIndex, CacheStateIndex>> arTypeToEntryStateToSummary = new HashMap<>();
	private final ProjectStateCache projectStateCache;
	/**
	 * Unlike the type summaries, these are keyed by the states themselves, so lookups rely on
	 * AnalysisState equality against the canonified copies stored by putPartialSummary.
	 */
	private final Map<ArNode, Map<AnalysisState<V>, AnalysisState<V>>> arNodeToEntryStateToPartialSummary = new HashMap<>();
	private final StateCacheManager<V> stateCacheManager;
	/**
	 * Keyed by the full StartStateWithLimits, not just the start state; filled only by putSummary
	 * when the entry state has enough variables.
	 */
	private final Map<ArType, Map<StartStateWithLimits<V>, AnalysisState<V>>> arTypeToWideningRelevantSummaries = new HashMap<>();
	private final Map<ArNode, Map<AnalysisState<V>, Integer>> arNodeToEntryStateToMinPathLength = new HashMap<>();
	private final Map<ArType, Map<CacheStateIndex, Integer>> arTypeToEntryStateToMinPathLengthLocal = new HashMap<>();
	/**
	 * Sentinel for an unknown length, returned whenever no entry or no state index exists.
	 */
	public static final int NO_MIN_PATH_LENGTH = -1;

	public SolverState(AnalysisState<V> bottom, AnalysisKind analysisKind,
			ProjectStateCache projectStateCache, StateCacheManager<V> stateCacheManager) {
		this.bottom = bottom;
		this.analysisKind = analysisKind;
		this.projectStateCache = projectStateCache;
		this.stateCacheManager = stateCacheManager;
	}
	
	/**
	 * Returns bottom in three cases: the entry state has no index for the chosen cache type, no
	 * summary index is recorded, or the summary index no longer resolves to a state. The
	 * all-batches lookup key holds only kind and type, which works because only empty entry states
	 * are stored there.
	 */
	public AnalysisState<V> getSummary(Pair<ArType, AnalysisState<V>> key, boolean localCacheOnly) {
		ArType arType = key.first;
		AnalysisState<V> entryState = key.second;
		
		// With localCacheOnly set, the shared cache is never consulted, even for an empty-state
		// ArFile entry.
		boolean isAllBatches = !localCacheOnly && shouldStoreForAllBatches(key);
		CacheStateIndex.CacheStateType stateType = isAllBatches ? CacheStateIndex.CacheStateType.ALL_BATCHES : CacheStateIndex.CacheStateType.LOCAL;
		
		CacheStateIndex entryStateIndex = stateCacheManager.getIndexOrNull(entryState, stateType);
		if (entryStateIndex != null) {
			CacheStateIndex summaryStateIndex;
			if (isAllBatches) {
				ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, arType);
				summaryStateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
			} else {
				summaryStateIndex = arTypeToEntryStateToSummary.getOrDefault(arType, Map.of()).get(entryStateIndex);
			}
			
			if (summaryStateIndex != null) {
				AnalysisState<V> summary = stateCacheManager.getStateOrNull(summaryStateIndex);
				if (null != summary) return summary;
			}
		}
		return bottom;
	}

	/**
	 * Picks between local and all-batches storage with the same test as getSummary, so a length is
	 * read from wherever its summary would be.
	 */
	public int getMinPathLengthForSummary(Pair<ArType, AnalysisState<V>> key, boolean localCacheOnly) {
		ArType arType = key.first;
		AnalysisState<V> entryState = key.second;
		
		boolean isAllBatches = !localCacheOnly && shouldStoreForAllBatches(key);
		CacheStateIndex.CacheStateType stateType = isAllBatches ? CacheStateIndex.CacheStateType.ALL_BATCHES : CacheStateIndex.CacheStateType.LOCAL;
		
		CacheStateIndex entryStateIndex = stateCacheManager.getIndexOrNull(entryState, stateType);
		if (entryStateIndex == null) {
			return NO_MIN_PATH_LENGTH;
		}
		
		if (isAllBatches) {
			ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, arType);
			return projectStateCache.getMinPathLengthAllBatchesOrDefault(cacheKey, entryStateIndex, NO_MIN_PATH_LENGTH);
		} else {
			return arTypeToEntryStateToMinPathLengthLocal.getOrDefault(arType, Map.of())
					.getOrDefault(entryStateIndex, NO_MIN_PATH_LENGTH);
		}
	}

	/**
	 * Always folds the incoming length into the local map. In the all-batches case it also merges
	 * into projectStateCache and returns that merged value instead of the local one.
	 */
	public int updateMinPathLengthForSummary(Pair<ArType, AnalysisState<V>> key,
			boolean isForLocalOnlyAnalysis, int incomingMinPathLength, boolean contentGrew, boolean incomingEqualsExisting) {
		ArType arType = key.first;
		AnalysisState<V> entryState = key.second;

		boolean isAllBatches = !isForLocalOnlyAnalysis && shouldStoreForAllBatches(key);
		CacheStateIndex.CacheStateType stateType = isAllBatches ? CacheStateIndex.CacheStateType.ALL_BATCHES : CacheStateIndex.CacheStateType.LOCAL;
		
		CacheStateIndex entryStateIndex = stateCacheManager.getIndexOrNull(entryState, stateType);
		if (entryStateIndex == null) {
			return NO_MIN_PATH_LENGTH;
		}
		
		Map<CacheStateIndex, Integer> inner = arTypeToEntryStateToMinPathLengthLocal.computeIfAbsent(arType, x -> new HashMap<>());
		Integer existingLocal = inner.getOrDefault(entryStateIndex, NO_MIN_PATH_LENGTH);
		int combinedLocal = MinPathLengthPolicy.combine(existingLocal, incomingMinPathLength, contentGrew, incomingEqualsExisting);
		inner.put(entryStateIndex, combinedLocal);
		
		if (isAllBatches) {
			ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, arType);
			// The shared merge is given the raw incoming length rather than combinedLocal, so it
			// combines against the value already held in the shared cache.
			return projectStateCache.mergeMinPathLengthAllBatches(cacheKey, entryStateIndex, incomingMinPathLength,
					(existing, incoming) -> MinPathLengthPolicy.combine(existing, incoming, contentGrew, incomingEqualsExisting));
		} else {
			return combinedLocal;
		}
	}
	
	/**
	 * Only types present in the local summary map appear as keys; each set adds that type's
	 * all-batches summary when one resolves, and the set drops duplicates.
	 */
	public Map<ArType, Set<AnalysisState<V>>> getSummaries() {
		Map<ArType, Set<AnalysisState<V>>> result = new HashMap<>();
		
		for (Map.Entry<ArType, Map<CacheStateIndex, CacheStateIndex>> e: arTypeToEntryStateToSummary.entrySet()) {
			ArType arType = e.getKey();
			Set<AnalysisState<V>> arTypeResults = new HashSet<>();
			for (CacheStateIndex stateIndex : e.getValue().values()) {
				AnalysisState<V> stateForIndex = stateCacheManager.getStateOrNull(stateIndex);
				if (null != stateForIndex) arTypeResults.add(stateForIndex);
			}
			ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, arType);
			CacheStateIndex stateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
			if (stateIndex != null) {
				AnalysisState<V> stateForIndex = stateCacheManager.getStateOrNull(stateIndex);
				if (null != stateForIndex) arTypeResults.add(stateForIndex);
			}
			result.put(arType, arTypeResults);
		}
		return result;
	}

	/**
	 * Local summaries come first, then the all-batches summary if present and not among them.
	 */
	public Collection<AnalysisState<V>> getSummaries(ArType type) {
		List<AnalysisState<V>> result = new LinkedList<>();
		for (CacheStateIndex stateIndex : arTypeToEntryStateToSummary.getOrDefault(type, Map.of()).values()) {
			AnalysisState<V> state = stateCacheManager.getStateOrNull(stateIndex);
			if (null != state) result.add(state);
		}
		ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, type);
		CacheStateIndex stateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
		// The result is a LinkedList, so the contains check below is a linear scan.
		if (stateIndex != null) {
			AnalysisState<V> state = stateCacheManager.getStateOrNull(stateIndex);
			// The local map may already hold it, since putSummary stores all-batches summaries there too.
			if (null != state && !result.contains(state)) result.add(state);
		}
		return result;
	}

	/**
	 * Missing node or missing entry state both yield bottom, which callers cannot tell apart from
	 * a stored bottom without hasPartialSummary.
	 */
	public AnalysisState<V> getPartialSummary(Pair<ArNode, AnalysisState<V>> key) {
		return arNodeToEntryStateToPartialSummary.getOrDefault(key.first, Map.of()).getOrDefault(key.second, bottom);
	}

	public int getMinPathLengthForPartialSummary(Pair<ArNode, AnalysisState<V>> key) {
		return arNodeToEntryStateToMinPathLength.getOrDefault(key.first, Map.of()).getOrDefault(key.second, NO_MIN_PATH_LENGTH);
	}

	public int updateMinPathLengthForPartialSummary(Pair<ArNode, AnalysisState<V>> key, int incomingMinPathLength,
			boolean contentGrew, boolean incomingEqualsExisting) {
		Map<AnalysisState<V>, Integer> inner = arNodeToEntryStateToMinPathLength.computeIfAbsent(key.first, x -> new HashMap<>());
		Integer existing = inner.getOrDefault(key.second, NO_MIN_PATH_LENGTH);
		int combined = MinPathLengthPolicy.combine(existing, incomingMinPathLength, contentGrew, incomingEqualsExisting);
		inner.put(key.second, combined);
		return combined;
	}

	public boolean hasPartialSummary(Pair<ArNode, AnalysisState<V>> key) {
		return arNodeToEntryStateToPartialSummary.getOrDefault(key.first, Map.of()).containsKey(key.second);
	}

	/**
	 * Both key and value are replaced by mkDeeplyCanonifiedUnmodifiableCopy results before
	 * storing.
	 */
	public void putPartialSummary(Pair<ArNode, AnalysisState<V>> key, AnalysisState<V> value, UnsynchronizedAnalysisStateCanonifier canonifier) {
		arNodeToEntryStateToPartialSummary.computeIfAbsent(key.first, x -> new HashMap<>())
			.put(canonifyDeeply(key.second, canonifier), canonifyDeeply(value, canonifier));
	}

	/**
	 * Stores the summary under the all-batches key when applicable, then always in the local map,
	 * then records it as widening-relevant if the entry state is large enough.
	 */
	public void putSummary(Pair<ArType, StartStateWithLimits<V>> targetAndStateWithLimitsAtEntry, AnalysisState<V> summary, UnsynchronizedAnalysisStateCanonifier canonifier, boolean isForLocalOnlyAnalysis) {
		Pair<ArType, AnalysisState<V>> targetAndStateAtEntry = Pair.of(targetAndStateWithLimitsAtEntry.first, targetAndStateWithLimitsAtEntry.second.getStartState());

		// nothing to store if an equal summary is already cached
		if (getSummary(targetAndStateAtEntry, isForLocalOnlyAnalysis).equals(summary)) {
			// A summary equal to bottom is skipped when nothing is stored yet, so hasSummary stays
			// false for it.
			return;
		}

		boolean isAllBatches = !isForLocalOnlyAnalysis && shouldStoreForAllBatches(targetAndStateAtEntry);
		CacheStateIndex.CacheStateType stateType = isAllBatches ? CacheStateIndex.CacheStateType.ALL_BATCHES : CacheStateIndex.CacheStateType.LOCAL;

		if (isAllBatches) {
			ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, targetAndStateAtEntry.first);
			// Indexing the entry state under ALL_BATCHES lets later getIndexOrNull calls with that
			// type succeed, which getSummary needs before it reads the shared map.
			stateCacheManager.putState(canonifyDeeply(targetAndStateAtEntry.second, canonifier), stateType);
			CacheStateIndex summaryIndex = stateCacheManager.putState(canonifyDeeply(summary, canonifier), stateType);
			// Overwrites any earlier shared summary for this kind and type.
			projectStateCache.getArTypeToEntryStateToSummaryAllBatches().put(cacheKey, summaryIndex);
		}

		// Uses the same stateType as above, so in the all-batches case the local map holds
		// ALL_BATCHES indices.
		CacheStateIndex stateAtEntryIndex = stateCacheManager.putState(canonifyDeeply(targetAndStateAtEntry.second, canonifier), stateType);
		CacheStateIndex summaryIndex = stateCacheManager.putState(canonifyDeeply(summary, canonifier), stateType);
		arTypeToEntryStateToSummary.computeIfAbsent(targetAndStateAtEntry.first, x -> new HashMap<>())
			.put(stateAtEntryIndex, summaryIndex);

		if (DebugHelper.DETERMINISM_CHECK) {
			int stateComponentCount = targetAndStateAtEntry.second.mkVariableCount();
			DebugHelper.determinismCheck("putting summary with {} variables", stateComponentCount);
		}

		// The threshold comes from Configuration; for example, a threshold of 5 is met by two
		// scopes with 2 and 3 mappings.
		if (stateHasAtLeastAsManyVariables(targetAndStateAtEntry.second,
				Configuration.getInstance().getMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod())) {
			ArType arType = targetAndStateAtEntry.first;
			DebugHelper.determinismCheck("adding extra state to widening-relevant entries for {}", arType);
			arTypeToWideningRelevantSummaries.computeIfAbsent(arType, k -> new HashMap<>())
					.put(targetAndStateWithLimitsAtEntry.second, summary);
		}
	}

	private AnalysisState<V> canonifyDeeply(AnalysisState<V> state, UnsynchronizedAnalysisStateCanonifier canonifier) {
		return state.mkDeeplyCanonifiedUnmodifiableCopy(canonifier);
	}

	private boolean shouldStoreForAllBatches(Pair<ArType, AnalysisState<V>> targetAndStateAtEntry) {
		if (!Configuration.getInstance().isAllBatchesCache()) {
			return false;
		}
		// We only store for AllBatches if the target is a file and the entry state has no variables.
		// An empty state is equivalent to any other empty state we might encounter in other batches.
		return targetAndStateAtEntry.first instanceof ArFile &&
		       targetAndStateAtEntry.second.mkVariableCount() == 0;
	}

	/**
	 * Subtracts each scope's mapping count from the threshold and stops once it reaches zero. With
	 * threshold 5 and scopes of 2 and 3 mappings: 5-2=3, then 3-3=0, so true. A threshold of zero
	 * or less is still false for a state with no scopes.
	 */
	private static <V extends Serializable> boolean stateHasAtLeastAsManyVariables(AnalysisState<V> stateAtEntry, int threshold) {
		for (ArType scope : stateAtEntry.getMappingTypes()) {
			Map<String, Set<V>> mappings = stateAtEntry.getMappings(scope);
			threshold -= mappings.size();
			if (threshold <= 0) return true;
		}
		return false;
	}

	/**
	 * Removes this entry state for every statement of the type, but unlike cleanPartialSummary
	 * leaves emptied inner maps in place.
	 */
	public void cleanAllPartialMappingsFor(ArType type, AnalysisState<V> stateAtEntry) {
		for (ArNode statement : type.getStatements()) {
			Map<AnalysisState<V>, AnalysisState<V>> innerMap = arNodeToEntryStateToPartialSummary.get(statement);
			if (null != innerMap) {
				innerMap.remove(stateAtEntry);
			}
			Map<AnalysisState<V>, Integer> minPathLengthInnerMap = arNodeToEntryStateToMinPathLength.get(statement);
			if (null != minPathLengthInnerMap) {
				minPathLengthInnerMap.remove(stateAtEntry);
			}
		}
	}
	
	/**
	 * The all-batches branch checks only the kind-and-type key, so any stored shared summary
	 * counts regardless of which entry state index is passed.
	 */
	public boolean hasSummary(Pair<ArType, AnalysisState<V>> targetAndStateAtEntry, boolean isForLocalOnlyAnalysis) {
		if (!isForLocalOnlyAnalysis && shouldStoreForAllBatches(targetAndStateAtEntry)) {
			ProjectStateCache.AllBatchesCacheKey cacheKey = new ProjectStateCache.AllBatchesCacheKey(analysisKind, targetAndStateAtEntry.first);
			return projectStateCache.getArTypeToEntryStateToSummaryAllBatches().containsKey(cacheKey);
		} else {
			// Always looks the entry state up as LOCAL here, even though putSummary may have
			// indexed it under ALL_BATCHES when local-only storage was not requested.
			CacheStateIndex keyStateIndex = stateCacheManager.getIndexOrNull(targetAndStateAtEntry.second, CacheStateIndex.CacheStateType.LOCAL);
			if (keyStateIndex != null) {
				return arTypeToEntryStateToSummary.getOrDefault(targetAndStateAtEntry.first, Map.of()).containsKey(keyStateIndex);
			}
			return false;
		}
	}

	/**
	 * When the type is absent a fresh empty map is returned, so writes to it are lost; otherwise
	 * the live internal map is returned.
	 */
	public Map<StartStateWithLimits<V>, AnalysisState<V>> getWideningRelevantEntryStates(ArType type) {
		return arTypeToWideningRelevantSummaries.getOrDefault(type, new HashMap<>());
	}

	/**
	 * Removes the entry from both node maps and drops any inner map left empty.
	 */
	public void cleanPartialSummary(ArNode arNode, AnalysisState<V> stateAtEntry) {
		if (arNodeToEntryStateToPartialSummary.containsKey(arNode)) {
			arNodeToEntryStateToPartialSummary.get(arNode).remove(stateAtEntry);
			if (arNodeToEntryStateToPartialSummary.get(arNode).isEmpty()) {
				arNodeToEntryStateToPartialSummary.remove(arNode);
			}
		}
		if (arNodeToEntryStateToMinPathLength.containsKey(arNode)) {
			arNodeToEntryStateToMinPathLength.get(arNode).remove(stateAtEntry);
			if (arNodeToEntryStateToMinPathLength.get(arNode).isEmpty()) {
				arNodeToEntryStateToMinPathLength.remove(arNode);
			}
		}
	}

	/**
	 * Only the maps held here are emptied; entries in projectStateCache and stateCacheManager
	 * stay, so all-batches summaries remain visible to getSummary and hasSummary.
	 */
	public void clear() {
		arNodeToEntryStateToPartialSummary.clear();
		arNodeToEntryStateToMinPathLength.clear();
		arTypeToEntryStateToSummary.clear();
		arTypeToEntryStateToMinPathLengthLocal.clear();
		arTypeToWideningRelevantSummaries.clear();
	}
}
