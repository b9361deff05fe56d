package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Counts per type the solver steps and the sizes of the states seen there, and logs the types
 * with the largest states.
 */
@Slf4j
public class SolverStateSizeProfiler {
    /**
     * Slots per type: [0] steps, [1] summed variable counts, [2] summed value counts, [3] largest
     * value count seen in a single step.
     */
    private final Map<ArType, long[]> stepsVarsValuesMaxValuesByType = new HashMap<>();

    public void record(ArType type, int varCount, int valueCount) {
        long[] counts = stepsVarsValuesMaxValuesByType.computeIfAbsent(type, x -> new long[4]);
        counts[0]++;
        counts[1] += varCount;
        counts[2] += valueCount;
        // Example: three steps with 4, 6 and 8 values leave [0]=3, [2]=18 and [3]=8, which logs as
        // an average of 6.0.
        counts[3] = Math.max(counts[3], valueCount);
    }

    /**
     * Logs the topN types by average number of values per step.
     */
    public void logTopCallTargetsByAverageValueCount(int topN, AnalysisKind kind, int batchNumber, int subBatchNumber) {
        // The average is negated so that larger averages sort first, and ties fall back to the
        // type's own ordering. An entry only exists after a record call, so [0] is at least 1 and
        // the division is safe.
        stepsVarsValuesMaxValuesByType.entrySet().stream()
                .sorted(Comparator.comparingDouble((Map.Entry<ArType, long[]> e) -> -1.0 * e.getValue()[2] / e.getValue()[0])
                        .thenComparing(Map.Entry::getKey))
                .limit(topN)
                .forEach(e -> log.info("{} state sizes in batch #{}.{} at {}: {} steps, on average {} variables and {} values, at most {} values",
                        kind, batchNumber, subBatchNumber, e.getKey(), e.getValue()[0],
                        1.0 * e.getValue()[1] / e.getValue()[0], 1.0 * e.getValue()[2] / e.getValue()[0], e.getValue()[3]));
    }
}
