/*
 * Checks the per-language heuristic limits built by the `mk*` factories. It covers how the
 * configured scenario and configured path lengths adjust them, and how environment variable names
 * are derived from field names. Limits read the configuration singleton, so each test resets it
 * afterwards.
 */
package io.mend.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HeuristicLimitsTest {
    @AfterEach
    void reset() {
        Configuration.resetInstanceForTests();
    }

    @Test
    void eachLanguageOverridesOnlyItsOwnLimits() {
        // C++ overrides call depth, file depth and type steps, yet still gets 10 targets per call,
        // the same as the default.
        var cpp = HeuristicLimits.mkCpp();
        assertEquals(10, cpp.getMaxWorkListLevelCallDepth());
        assertEquals(5, cpp.getMaxFileDepthInCallGraph());
        assertEquals(200_000, cpp.getMaxTypeAnalysisSteps());
        assertEquals(10, cpp.getMaxTargetsForCall());

        var javaScript = HeuristicLimits.mkJavaScript();
        assertEquals(7000, javaScript.getMaxVariableCountInState());
        assertEquals(20_000_000L, javaScript.getMaxGenericParsingSteps());
        // JavaScript keeps a call depth of 0, while C++ raises it to 10.
        assertEquals(0, javaScript.getMaxWorkListLevelCallDepth());

        assertEquals(1_000_000, HeuristicLimits.mkCSharp().getMaxProtocolAnalysisSteps());
        // Lua adds no overrides, so its limits are equal by value to the default ones.
        assertEquals(HeuristicLimits.mkDefault(), HeuristicLimits.mkLua());
    }

    @Test
    void scenarioAdaptsACopyAndKeepsUnlimitedBudgets() {
        var configuration = Configuration.getInstance();
        // The scenario is read when limits are made, so it must be set before `mkDefault`.
        configuration.setSpeedVsRecallScenario("speed");
        var limits = HeuristicLimits.mkDefault();
        // Under `speed`, targets per call drop from 10 to 5 and memory steps are 500000, while
        // type steps stay at 0.
        assertEquals(List.of(5, 0, 500_000), List.of(limits.getMaxTargetsForCall(),
                limits.getMaxTypeAnalysisSteps(), limits.getMaxMemoryAnalysisSteps()));

        // A null scenario gives back the plain default of 10 targets.
        configuration.setSpeedVsRecallScenario(null);
        assertEquals(10, HeuristicLimits.mkDefault().getMaxTargetsForCall());
    }

    @Test
    void nonZeroConfiguredPathLengthsOverrideTheLimits() {
        // A non-zero configured type path length of 8 replaces the PHP limit.
        Configuration.getInstance().setMaxTypeAnalysisPathLength(8);
        var limits = HeuristicLimits.mkPhp();
        assertEquals(8, limits.getMaxTypeAnalysisPathLength());
        // The memory path length was not configured, so it keeps `Integer.MAX_VALUE`.
        assertEquals(Integer.MAX_VALUE, limits.getMaxMemoryAnalysisPathLength());
        // The camel-case field name is split at capitals, upper-cased, joined by underscores and
        // prefixed with `MEND_SAST_CONFIG_`.
        assertEquals("MEND_SAST_CONFIG_MAX_TARGETS_FOR_CALL", HeuristicLimits.mkEnvVarNameForField("maxTargetsForCall"));
    }
}
