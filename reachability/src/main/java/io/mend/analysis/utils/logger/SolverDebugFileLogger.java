/*
 * The solver calls the step, push and invocation hooks while it runs, and one of the two end hooks
 * when it stops. Steps and pushes are written only at TRACE; the invocation hook only counts, and
 * that count appears in whichever end line is written. Every line goes through the shared write
 * method, which does nothing while logFileOrNull is null.
 */
package io.mend.analysis.utils.logger;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.SolverDebugLevel;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the solver's steps (at TRACE) and its end (at every level) to solver.log in a fresh
 * directory; a failure to write is logged once and ends the logging.
 */
@Slf4j
class SolverDebugFileLogger<V extends Serializable> implements ISolverDebugLogger<V> {
    private final boolean trace;
    private Path logFileOrNull;
    private int invocationCount;

    SolverDebugFileLogger(AnalysisKind kind, SolverDebugLevel level, String solverDebugDir) {
        this.trace = SolverDebugLevel.TRACE == level;
        try {
            // createTempDirectory adds a unique suffix to the prefix, so two runs of the same kind
            // get separate directories; solver.log itself is only created by the first write.
            Path dir = Files.createTempDirectory(Path.of(solverDebugDir), "solver-" + kind + "-");
            logFileOrNull = dir.resolve("solver.log");
        } catch (IOException | RuntimeException e) {
            // On failure logFileOrNull stays null, so every write is skipped and
            // getLogDirectoryOrNull returns null.
            log.warn("Unable to create a solver debug directory in {}", solverDebugDir, e);
        }
    }

    @Override
    public String getLogDirectoryOrNull() {
        return null == logFileOrNull ? null : logFileOrNull.getParent().toString();
    }

    @Override
    public void logSolverEnd(List<ArType> startTypes) {
        write("end, start types " + startTypes + ", " + invocationCount + " invocations entered");
    }

    @Override
    public void logSolverEnd() {
        write("end (interrupted), " + invocationCount + " invocations entered");
    }

    @Override
    public void logSolverStep(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> before,
                              AnalysisState<V> after, Memoization<Integer> workListSize) {
        if (trace) {
            // workListSize.get() is only reached under trace, so at INFO the size is never
            // computed.
            write("step at #" + node.getId() + " entry " + stateAtEntry + " before " + before + " after " + after
                    + " work list size " + workListSize.get());
        }
    }

    @Override
    public void logWorkListPush(int nodeId, AnalysisState<V> state) {
        if (trace) {
            write("push #" + nodeId + " " + state);
        }
    }

    @Override
    public void logInvocation() {
        invocationCount++;
    }

    private void write(String line) {
        if (null == logFileOrNull) {
            return;
        }
        try {
            // Each line opens the file, appends and closes it again; CREATE makes the first write
            // create solver.log.
            Files.writeString(logFileOrNull, line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.warn("Unable to write to the solver debug log {}", logFileOrNull, e);
            // With the path cleared, every later write returns at once and getLogDirectoryOrNull
            // reports no directory.
            logFileOrNull = null;
        }
    }
}
