package io.mend.analysis;

/**
 * The kinds of analysis the interprocedural solver runs: the type analysis builds the call graph,
 * the memory and protocol analyses run on top of it.
 */
public enum AnalysisKind {
    /**
     * Each kind has its own step limit in maxStepCountReached.
     */
    TYPE,
    MEMORY,
    PROTOCOL
}
