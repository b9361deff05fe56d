package io.mend.analysis.utils.logger;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.DbgEnvVarNames;
import io.mend.analysis.utils.SolverDebugLevel;

import java.io.Serializable;
import java.util.List;

/**
 * Writes what the solver does to a debug log, as much as the configured solver debug level asks
 * for.
 */
public interface ISolverDebugLogger<V extends Serializable> {

    /**
     * Returns a logger that writes into a new directory under the solver debug directory, or one
     * that does nothing when the level is OFF or the analysis kind is not the one asked for in
     * the environment.
     */
    static <V extends Serializable> ISolverDebugLogger<V> createSolverDebugMendLogger(AnalysisKind kind) {
        SolverDebugLevel level = Configuration.getInstance().getSolverDebugLevel();
        String kindPatternOrNull = System.getenv(DbgEnvVarNames.DBG_SOLVER_ANALYSIS_KIND);
        // The environment value is a regex that must match the whole kind name; unset means every
        // kind is logged. An invalid regex throws from here.
        if (SolverDebugLevel.OFF == level || (null != kindPatternOrNull && !kind.name().matches(kindPatternOrNull))) {
            // All methods keep their defaults, so every call does nothing and no directory is
            // reported.
            return new ISolverDebugLogger<>() {};
        }
        return new SolverDebugFileLogger<>(kind, level, Configuration.getInstance().getSolverDebugDir());
    }

    /**
     * Null means nothing is being written.
     */
    default String getLogDirectoryOrNull() {
        return null;
    }

    default void logSolverEnd(List<ArType> startTypes) {
    }

    default void logSolverEnd() {
    }

    default void logSolverStep(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> before,
                               AnalysisState<V> after, Memoization<Integer> workListSize) {
    }

    default void logWorkListPush(int nodeId, AnalysisState<V> state) {
    }

    default void logInvocation() {
    }
}
