/*
 * Checks the CSV row of per-entry batch statistics. The row holds the file name and two numbers, a
 * block for each kind in the order TYPE, MEMORY, PROTOCOL, and then the two total times.
 */
package io.mend.core.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class BatchEntryStatsTest {
    @Test
    void csvHasFixedKindColumnsAndDashesForKindsWithoutStats() {
        // The constructor supplies the leading values: `a.cpp`, then 1 and 2.
        var stats = new BatchEntryStats(1, 2, "a.cpp");
        stats.register("TYPE", new BatchEntryStatsForOneAnalysisKind(1, 2, 3, 4, 5, false, true, 0.5, 0.25, 2.0, 3.0));
        stats.register("PROTOCOL", new BatchEntryStatsForOneAnalysisKind(9, 9, 9, 9, 9, true, true, 9, 9, 9, 9));
        // A second registration replaces the first; kinds outside TYPE, MEMORY, PROTOCOL are not written.
        stats.register("PROTOCOL", new BatchEntryStatsForOneAnalysisKind(6, 7, 8, 9, 10, true, false, 1.5, 2.5, 3.5, 4.5));
        stats.register("OTHER", new BatchEntryStatsForOneAnalysisKind(0, 0, 0, 0, 0, false, false, 0, 0, 0, 0));
        stats.setHadTimeout("PROTOCOL");
        stats.setHadTimeout("MEMORY");
        stats.setTotalTimes(11, 12);

        // Each kind block is a timeout column plus 11 statistics. A kind without registered
        // statistics prints 12 dashes, so MEMORY gets dashes even though a timeout was set for it.
        var dashes = String.join(", ", Collections.nCopies(12, "-"));
        assertEquals("a.cpp, 1, 2, false, 1, 2, 3, 4, 5, false, true, 0.5, 0.25, 2.0, 3.0, " + dashes
                + ", true, 6, 7, 8, 9, 10, true, false, 1.5, 2.5, 3.5, 4.5, 11, 12", stats.toCSV());
    }
}
