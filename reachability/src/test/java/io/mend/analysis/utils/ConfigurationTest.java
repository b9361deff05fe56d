/*
 * Checks the singleton configuration: scenario rereads, the temp and diagnostic directories, and
 * feature-flag descriptors. Every test changes the shared instance, so an after-each hook resets
 * it.
 */
package io.mend.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {
    @AfterEach
    void reset() {
        // Drops the singleton so the next `getInstance` starts from defaults, whatever the
        // previous test set.
        Configuration.resetInstanceForTests();
    }

    @Test
    void rereadAppliesTheSpeedVsRecallScenario() {
        var configuration = Configuration.getInstance();
        // A fresh instance starts with the solver debug level OFF.
        assertEquals(SolverDebugLevel.OFF, configuration.getSolverDebugLevel());
        configuration.setSpeedVsRecallScenario("recall");
        // Limits are asserted only after this reread. The scenario name set just before is what
        // the reread applies, giving 20 for both declaration limits under `recall`.
        configuration.setFieldsFromEnvironmentValues();
        assertEquals(20, configuration.getMaxSubtypesToUseWhenAddingTypesFromDeclarations());
        assertEquals(20, configuration.getMaximalTypesResolvedFromDeclarations());

        // An unknown scenario keeps the values.
        configuration.setSpeedVsRecallScenario("fastest");
        // `fastest` is not a known scenario, so the 20 applied by `recall` stays in place.
        configuration.setFieldsFromEnvironmentValues();
        assertEquals(20, configuration.getMaximalTypesResolvedFromDeclarations());
    }

    @Test
    void tempDirIsMadeOnDemandAndAgainAfterDeletion(@TempDir Path base) {
        var configuration = Configuration.getInstance();
        var tempDir = base.resolve("sast").toString();
        // The directory does not exist yet under the JUnit temp base. The first `getTempDir` call
        // returns it and leaves it on disk for the delete below to succeed.
        configuration.setTempDir(tempDir);
        assertEquals(tempDir, configuration.getTempDir());
        assertTrue(new File(tempDir).delete());
        // After deletion, the getter still returns the same path and has created the directory
        // again.
        assertEquals(tempDir, configuration.getTempDir());
        assertTrue(new File(tempDir).isDirectory());

        // The incremental directory sits under the temp directory.
        assertTrue(configuration.getIncrementalDirAsPath().startsWith(tempDir));
        // No diagnostic directory exists until diagnostic scans are switched on.
        assertNull(configuration.getDiagnosticDir());
        configuration.setDiagnosticScan(true);
        // Once diagnostic scans are on, the diagnostic directory is placed under the temp
        // directory with the given prefix.
        assertTrue(configuration.getDiagnosticDirAsPath().startsWith(Path.of(tempDir, Configuration.SAST_DIAGNOSTIC_DIR_PREFIX)));
    }

    @Test
    void featureFlagsGetAnOriginalAndAGen2EnvVarName() {
        // Looks the flag up by its dotted name among all feature-flag descriptors.
        var flag = Configuration.FEATURE_FLAG_DESCRIPTORS.stream()
                .filter(f -> f.name().equals("3x.engine.useTraceFinderV2")).findFirst().orElseThrow();
        // The dotted name is upper-cased with dots turned into underscores under
        // `MEND_SAST_FEATURE_`. A second name swaps the leading `3X` segment for `GEN2`.
        assertEquals(List.of("MEND_SAST_FEATURE_3X_ENGINE_USETRACEFINDERV2", "MEND_SAST_FEATURE_GEN2_ENGINE_USETRACEFINDERV2"),
                flag.mkEnvVarNames());
        var configuration = Configuration.getInstance();
        // The flag is on by default.
        assertTrue(configuration.isUseTraceFinderV2());
        // The setter takes the new value first and the configuration second.
        flag.setter().accept(false, configuration);
        assertFalse(configuration.isUseTraceFinderV2());
    }
}
