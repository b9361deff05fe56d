package io.mend.analysis.utils;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Trades analysis speed against recall, as named by the configuration's speedVsRecallScenario:
 * "speed" scales the step, call-target and type-resolution budgets down by 2, "recall" scales
 * them up by 2, and "balanced" keeps them. A budget of 0 means "unlimited" and stays so. The
 * adaptation runs before environment overrides, so those still win.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class SpeedVsRecallScenarioAdaptation {
    private final double budgetFactor;

    /**
     * @return null for no scenario; the balanced adaptation, with a warning, for an unknown one.
     */
    public static SpeedVsRecallScenarioAdaptation mk(String scenarioOrNull) {
        if (null == scenarioOrNull) return null;
        // Trimming and lowercasing with Locale.ROOT let " Speed " match, whatever the default
        // locale is.
        switch (scenarioOrNull.trim().toLowerCase(Locale.ROOT)) {
            case "speed": return new SpeedVsRecallScenarioAdaptation(0.5);
            case "recall": return new SpeedVsRecallScenarioAdaptation(2.0);
            case "balanced": return new SpeedVsRecallScenarioAdaptation(1.0);
            default:
                log.warn("Unknown speed-vs-recall scenario '{}', keeping the balanced limits", scenarioOrNull);
                return new SpeedVsRecallScenarioAdaptation(1.0);
        }
    }

    public void adaptConfiguration(Configuration configuration) {
        configuration.setMaxSubtypesToUseWhenAddingTypesFromDeclarations(scale(configuration.getMaxSubtypesToUseWhenAddingTypesFromDeclarations()));
        configuration.setMaximalTypesResolvedFromDeclarations(scale(configuration.getMaximalTypesResolvedFromDeclarations()));
    }

    /**
     * Both adapt methods change their argument in place, so applying one twice scales twice.
     */
    public void adaptHeuristicLimits(HeuristicLimits limits) {
        limits.setMaxTargetsForCall(scale(limits.getMaxTargetsForCall()));
        limits.setMaxTypeAnalysisSteps(scale(limits.getMaxTypeAnalysisSteps()));
        limits.setMaxMemoryAnalysisSteps(scale(limits.getMaxMemoryAnalysisSteps()));
        limits.setMaxProtocolAnalysisSteps(scale(limits.getMaxProtocolAnalysisSteps()));
    }

    /** Keeps 0 ("unlimited") and any positive budget at least 1, and saturates at Integer.MAX_VALUE. */
    private int scale(int budget) {
        // Zero and negative budgets pass through unchanged, so "unlimited" is never turned into a
        // limit.
        if (budget <= 0) return budget;
        // The product is a double, so it cannot overflow int before the clamp. Example: 3 at 0.5
        // rounds 1.5 to 2, 1 at 0.5 rounds to 1, and Integer.MAX_VALUE at 2.0 clamps back to
        // Integer.MAX_VALUE.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(budget * budgetFactor)));
    }
}
