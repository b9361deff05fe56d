package io.mend.analysis.utils;

/**
 * How much the solver writes to its debug log, in ascending verbosity. The default comes from the
 * environment variable DEFAULT_SOLVER_DEBUG_LEVEL, which holds a constant's name.
 */
public enum SolverDebugLevel {
    /**
     * Renaming a constant changes which values the environment variable accepts.
     */
    OFF,
    INFO,
    TRACE
}
