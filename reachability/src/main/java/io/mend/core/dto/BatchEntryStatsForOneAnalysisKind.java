/*
 * Immutable measurements of one analysis kind for one batch entry; BatchEntryStats.toCSV writes
 * all eleven components in declaration order.
 */
package io.mend.core.dto;

public record BatchEntryStatsForOneAnalysisKind(int stepCount, int callTargets, long wallClockTime, long cpuClockTime, int maximalCallDepthActuallyReached, boolean hasHitCallDepthLimit, boolean hasHitPathLengthLimit, double averageStepWallClockTime, double averageStepCpuClockTime, double averageStateKeySize, double averageStateValueSize) {}
