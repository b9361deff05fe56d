package io.mend.analysis.intf;

/**
 * The result of the memory analysis.
 */
public interface IMemoryAnalysisSolution {
}
