/*
 * Checks which solver summaries are shared across batches through the project state cache. Two
 * `SolverState`s built over the same `ProjectStateCache` stand for two batches. A file summary
 * with an empty entry state is visible to both and shares its minimal path length, while a method
 * summary stays with the batch that stored it. Clearing the project cache removes the shared
 * entries.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.StartStateWithLimits;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.core.Language;
import io.mend.core.util.Pair;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectStateCacheTest {
    /**
     * Project-wide store shared by every batch state these tests create.
     */
    private final ProjectStateCache projectStateCache = new ProjectStateCache();
    /**
     * Bottom state that the solver states return when no summary is found, compared by identity
     * below.
     */
    private final AnalysisState<String> bottom = AnalysisState.mkBottom();

    /**
     * Each call makes a new batch with its own `StateCacheManager`, which wraps the shared
     * all-batches cache.
     */
    private SolverState<String> mkBatchSolverState() {
        return new SolverState<>(bottom, AnalysisKind.MEMORY, projectStateCache,
                new StateCacheManager<>(projectStateCache.getAllBatchesStateCache()));
    }

    /**
     * Builds a state with one variable mapped to one value in the given scope.
     */
    private static AnalysisState<String> state(ArType scope, String var, String value) {
        AnalysisState<String> result = new AnalysisState<>();
        result.setMappings(scope, var, Set.of(value));
        return result;
    }

    @Test
    void fileSummariesOfEmptyEntryStatesAreSharedByAllBatches() {
        ArFileImpl file = new ArFileImpl(Language.Python, "/project/a.py");
        ArMethodImpl method = new ArMethodImpl("m", List.of("p"));
        method.setParent(file);
        AnalysisState<String> empty = new AnalysisState<>();
        AnalysisState<String> methodEntry = state(method, "p", "v");
        AnalysisState<String> fileSummary = state(file, "g", "v");
        AnalysisState<String> methodSummary = state(method, "r", "v");

        SolverState<String> firstBatch = mkBatchSolverState();
        UnsynchronizedAnalysisStateCanonifier canonifier = new UnsynchronizedAnalysisStateCanonifier();
        // A file summary under an empty entry state with both limits set to 0. This is the kind
        // that the second batch can see.
        firstBatch.putSummary(Pair.of(file, new StartStateWithLimits<>(empty, 0, 0)), fileSummary, canonifier, false);
        // A method summary under a non-empty entry state, which stays local to this batch.
        firstBatch.putSummary(Pair.of(method, new StartStateWithLimits<>(methodEntry, 1, 0)), methodSummary, canonifier, false);
        // Recording a minimal path length of 5 returns 5.
        assertEquals(5, firstBatch.updateMinPathLengthForSummary(Pair.of(file, empty), false, 5, true, false));

        SolverState<String> secondBatch = mkBatchSolverState();
        // Lookup goes by state content: a fresh empty state finds the summary stored under
        // `empty`.
        assertEquals(fileSummary, secondBatch.getSummary(Pair.of(file, new AnalysisState<>()), false));
        assertTrue(secondBatch.hasSummary(Pair.of(file, empty), false));
        // The method summary is not shared, so the second batch gets bottom.
        assertSame(bottom, secondBatch.getSummary(Pair.of(method, methodEntry), false));
        // With the last flag set to true the shared file summary is not found.
        assertFalse(secondBatch.hasSummary(Pair.of(file, empty), true));
        // the same content on a shorter path lowers the shared minimal path length
        assertEquals(3, secondBatch.updateMinPathLengthForSummary(Pair.of(file, empty), false, 3, false, true));
        // The first batch reads 3, so both batches see one shared path length.
        assertEquals(3, firstBatch.getMinPathLengthForSummary(Pair.of(file, empty), false));

        projectStateCache.clear();
        // After `clear`, a new batch finds nothing and gets bottom.
        assertSame(bottom, mkBatchSolverState().getSummary(Pair.of(file, empty), false));
    }
}
