package io.mend.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in its own surefire execution, which sets the variables read here (reachability/pom.xml). */
@Tag("environment")
class EnvironmentOverridesTest {
    @AfterEach
    void reset() {
        Configuration.resetInstanceForTests();
    }

    /**
     * The expected values hold only with the variables that this test's own surefire execution
     * sets.
     */
    @Test
    void configurationReadsExplicitAndFieldNamedVariables() {
        var configuration = Configuration.getInstance();
        assertEquals("c++20", configuration.getCppLanguageLevel());
        assertEquals(Set.of("a", "b"), configuration.getExcludedProtocolLabels());
        // Unparsable and non-positive values keep the defaults.
        assertEquals(0, configuration.getNumberOfThreads());
        assertEquals(300, configuration.getMaxNumOfEntriesPerBatch());
        assertEquals(60, configuration.getMaxTimeForJSTranspilerSec());
        // Skipping file cleanup beats deleting the temp directory.
        assertFalse(configuration.isDeleteTempDir());
        // A SARIF file switches saving SARIF results on.
        assertEquals("results.sarif", configuration.getSarifFile());
        assertTrue(configuration.isSaveSarifResultsToTmp());
        // An unknown default solver debug level falls back to INFO.
        assertEquals(SolverDebugLevel.INFO, configuration.getSolverDebugLevel());
    }

    @Test
    void limitVariablesWinOverLanguageDefaultsAndScenario() {
        Configuration.getInstance().setSpeedVsRecallScenario("speed");
        var cpp = HeuristicLimits.mkCpp();
        // Both values come from the variables set for this execution, not from the C++ defaults or
        // the speed scenario.
        assertEquals(1234, cpp.getMaxProtocolAnalysisSteps());
        assertEquals(100_000, cpp.getMaxMemoryAnalysisSteps());
    }

    @Test
    void debugPatternsMatchWholeNamesAndAnUnsetVariableMatchesAll() {
        // The pattern must match the whole name, so a dotted name fails.
        var typeAny = DbgEnvVarNames.mkMatchPredicate(DbgEnvVarNames.DBG_TYPE_ANY_PATTERN);
        assertTrue(typeAny.test("FooBar"));
        assertFalse(typeAny.test("com.Foo"));
        // This variable is unset in this execution, and an unset pattern matches everything.
        assertTrue(DbgEnvVarNames.mkMatchPredicate(DbgEnvVarNames.DBG_SOLVER_ANALYSIS_KIND).test("anything"));
    }
}
