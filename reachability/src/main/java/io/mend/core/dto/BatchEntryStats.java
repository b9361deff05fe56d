/*
 * Gathers the statistics of one batch entry, identified by batch number, sub-batch number and file
 * name: one record per analysis kind, the kinds that timed out, and total wall-clock and CPU
 * times. Callers fill it through register, setHadTimeout and setTotalTimes, then toCSV flattens
 * everything into one comma-separated row; totals never set print as 0.
 */
package io.mend.core.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BatchEntryStats {
    @Getter final int batchNumber;
    @Getter final int subBatchNumber;
    @Getter final String fileName;

    /**
     * Keyed by analysis kind; register overwrites an earlier record for the same kind, and only
     * the keys TYPE, MEMORY and PROTOCOL ever reach the CSV.
     */
    @Getter private final Map<String,BatchEntryStatsForOneAnalysisKind> statsByAnalysisKind = new HashMap<>();
    @Getter private final Set<String> timeoutedAnalysisKinds = new HashSet<>();

    @Getter private long totalWallClockTimeMs;

    @Getter private long totalCpuTimeMs;

    public void setTotalTimes(long totalWallClockTimeMs, long totalCpuTimeMs) {
        this.totalWallClockTimeMs = totalWallClockTimeMs;
        this.totalCpuTimeMs = totalCpuTimeMs;
    }

    public void register(String analysisKind, BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind) {
        statsByAnalysisKind.put(analysisKind, statsForOneAnalysisKind);
    }

    public String toCSV() {
        var fmtArgs = new ArrayList<>();
        fmtArgs.add(fileName);
        fmtArgs.add(batchNumber);
        fmtArgs.add(subBatchNumber);

        // The fixed order keeps the columns stable: 3 leading values, 12 per kind and 2 totals, 41
        // in all.
        for (var analysisKind: new String[]{"TYPE","MEMORY","PROTOCOL"}) {
            var statsForOneAnalysisKind = statsByAnalysisKind.get(analysisKind);
            if (null != statsForOneAnalysisKind) {
                fmtArgs.add(timeoutedAnalysisKinds.contains(analysisKind));
                fmtArgs.add(statsForOneAnalysisKind.stepCount());
                fmtArgs.add(statsForOneAnalysisKind.callTargets());
                fmtArgs.add(statsForOneAnalysisKind.wallClockTime());
                fmtArgs.add(statsForOneAnalysisKind.cpuClockTime());
                fmtArgs.add(statsForOneAnalysisKind.maximalCallDepthActuallyReached());
                fmtArgs.add(statsForOneAnalysisKind.hasHitCallDepthLimit());
                fmtArgs.add(statsForOneAnalysisKind.hasHitPathLengthLimit());
                fmtArgs.add(statsForOneAnalysisKind.averageStepWallClockTime());
                fmtArgs.add(statsForOneAnalysisKind.averageStepCpuClockTime());
                fmtArgs.add(statsForOneAnalysisKind.averageStateKeySize());
                fmtArgs.add(statsForOneAnalysisKind.averageStateValueSize());
            } else {
                // Twelve dashes stand for the timeout flag plus the eleven record values, so a
                // kind without a record keeps later columns aligned.
                for(int i = 0; i < 12; ++i) {
                    fmtArgs.add("-");
                }
            }
        }

        fmtArgs.add(totalWallClockTimeMs);
        fmtArgs.add(totalCpuTimeMs);

        // For 3 arguments, ", %s" repeated gives ", %s, %s, %s"; dropping the first two characters
        // leaves "%s, %s, %s".
        return String.format(", %s".repeat(fmtArgs.size()).substring(2), fmtArgs.toArray());
    }

    public void setHadTimeout(String analysisKind) {
        timeoutedAnalysisKinds.add(analysisKind);
    }
}
