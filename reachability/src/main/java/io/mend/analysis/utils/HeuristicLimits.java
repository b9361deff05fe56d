package io.mend.analysis.utils;

import static io.mend.analysis.utils.Configuration.getInstance;

import com.google.gson.Gson;

import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.SimpleValueParsing;

import java.lang.reflect.Modifier;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Limits for the amount of operations that the analysis processes until it aborts.
 * To increase the heuristic limits, the environment variable prefix is used to set the corresponding option/field
 * from this class, with the prefix being replaced with {@value CONFIG_ENV_VAR_PREFIX}.
 * For instance, to set the field 'maxTargetsForCall' to 20, set the enviroment variable 'MEND_SAST_CONFIG_MAX_TARGETS_FOR_CALL' to 20.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@DoNotObfuscate
public class HeuristicLimits {
    /**
     * Every non-static field can be overridden by this prefix plus the field name in upper snake
     * case, built by mkEnvVarNameForField.
     */
    private static final String CONFIG_ENV_VAR_PREFIX = "MEND_SAST_CONFIG_";

    /**
     * Prefix for logging messages printed when a heuristic limit was reached.
     */
    public static final String LOGGING_PREFIX = "[HEURISTIC LIMIT REACHED - {}] ";

    /**
     * An important maximum limit we track is for the
     * number of targets we use for a call when analyzing.
     * Generally we will not consider more than this threshold
     * many targets when we try to analyze a call.
     */
    private int maxTargetsForCall = 10;
    /**
     * Maximum number of entries in a data flow analysis state at the start of a basic block.
     */
    private int maxVariableCountInState = 250;
    /**
     * Maximum number of entries in the points-to state at the start of a basic block.
     */
    private int maxValueCountInState = 0;
    /**
     * Maximum number of times a basic block will be re-executed during the fixed-point computation of possible types.
     */
    private int maxCallsBeforeTypeAnalysisWidening = 2;
    /**
     * Maximum number of times a basic block will be re-executed during the fixed-point computation of memory layouts.
     * After reaching the limit 5x, need to widen by finding a fixpoint.
     */
    private int maxCallsBeforeMemoryAnalysisWidening = 5;
    /**
     * Maximum number of calls we build into the call graph.
     * This aborts too deep call graphs.
     */
    private int maxCallDepthInCallGraph = 0;
    /**
     * Maximum number of calls from different files we build into the call graph.
     * This aborts too deep call graphs.
     */
    private int maxFileDepthInCallGraph = 10;
    /**
     * Maximum number of steps the type analysis takes.
     */
    private int maxTypeAnalysisSteps = 0;
    /**
     * Maximum number of steps the memory analysis takes.
     */
    private int maxMemoryAnalysisSteps = 1_000_000;
    /**
     * Maximum number of steps the protocol detection takes.
     */
    private int maxProtocolAnalysisSteps = 100_000;
    /**
     * Maximum number of times we unroll the initial location of the analysis. Specifically, the
     * path from the initial location to the location in question has to have fewer than this many
     * steps.
     */
    private int maxProtocolPathLength = Integer.MAX_VALUE;
    /**
     * Maximum number of times we unroll the initial location of the type analysis. Specifically, the
     * path from the initial location to the location in question has to have fewer than this many
     * steps.
     */
    private int maxTypeAnalysisPathLength = Integer.MAX_VALUE;
    /**
     * Maximum number of times we unroll the initial location of the memory analysis. Specifically, the
     * path from the initial location to the location in question has to have fewer than this many
     * steps.
     */
    private int maxMemoryAnalysisPathLength = Integer.MAX_VALUE;
    /**
     * Maximum number of steps during generic parsing.
     */
    private long maxGenericParsingSteps = 5_000_000L;
    /**
     * With this factor we increase the number of maximum simulation steps if during the analysis we need to evaluate a constant expression.
     */
    private int constantEvaluationStepMultiplier = 100;

    /**
     * Maximum number of type segments we allow inside an external type.
     */
    private int maxSegmentsInExternalType = 5;

    /**
     * Maximum call depth of files we consider for states that are considered large.
     */
    private int maxFileDepthForLargeState = 2;

    /**
     * Same as maxFileDepthForLargeState, only that the metric here is normal Call level, not File level,
     * so we know exactly how deep in this call chain we are.
     */
    private int maxCallDepthForLargeState = 2;

    /**
     * only consider up to the nth call level in the call graph for a function to be analyzed during
     * the different analysis phases (1 would only consider intraprocedural analysis, 5 would consider
     * up to 4-level deep nested calls, and 0 would consider all calls)
     */
    private int maxWorkListLevelCallDepth = 0;

    /**
     * Shared templates that are only copied by the private constructor; none is ever handed out,
     * so adaptation and env overrides never change them.
     */
    private static final HeuristicLimits DEFAULT = new HeuristicLimits();

    private static final HeuristicLimits DEFAULT_JAVASCRIPT = new HeuristicLimits();
    static {
        // Only the fields set here differ from the general defaults; all others keep the values
        // from the field initializers.
        DEFAULT_JAVASCRIPT.maxVariableCountInState = 7000;
        DEFAULT_JAVASCRIPT.maxFileDepthInCallGraph = 8;
        DEFAULT_JAVASCRIPT.maxProtocolAnalysisSteps = 2_000_000;
        DEFAULT_JAVASCRIPT.maxGenericParsingSteps = 20_000_000L;
    }

    private static final HeuristicLimits DEFAULT_CSHARP = new HeuristicLimits();
    static {
        DEFAULT_CSHARP.maxProtocolAnalysisSteps = 1_000_000;
    }

    private static final HeuristicLimits DEFAULT_CPP = new HeuristicLimits(); 
    static {
        DEFAULT_CPP.maxWorkListLevelCallDepth = 10;
        DEFAULT_CPP.maxFileDepthInCallGraph = 5;
        DEFAULT_CPP.maxTypeAnalysisSteps = 200000;
        DEFAULT_CPP.maxMemoryAnalysisSteps = 200000;
        DEFAULT_CPP.maxProtocolAnalysisSteps = 100_000;
    }

    private static final HeuristicLimits DEFAULT_PHP = new HeuristicLimits(); 
    static {
        DEFAULT_PHP.maxProtocolAnalysisSteps = 100_000;
    }

    private static final HeuristicLimits DEFAULT_SCALA = new HeuristicLimits();
    static {
        DEFAULT_SCALA.maxProtocolAnalysisSteps = 1_000_000;
    }

    private static final HeuristicLimits DEFAULT_RUBY = new HeuristicLimits(); 
    static {
        DEFAULT_RUBY.maxProtocolAnalysisSteps = 2_000_000;
    }

    /**
     * Lua sets no overrides, so it currently yields the same values as DEFAULT.
     */
    private static final HeuristicLimits DEFAULT_LUA = new HeuristicLimits(); 

    /**
     * @return The default limits that apply for all languages.
     */
    public static HeuristicLimits mkDefault() {
        // Each factory reads the configuration singleton, so it must be initialised before limits
        // are made.
        return new HeuristicLimits(DEFAULT, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for JavaScript.
     */
    public static HeuristicLimits mkJavaScript() {
        return new HeuristicLimits(DEFAULT_JAVASCRIPT, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for C#.
     */
    public static HeuristicLimits mkCSharp() {
        return new HeuristicLimits(DEFAULT_CSHARP, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for C/C++.
     */
    public static HeuristicLimits mkCpp() {
        return new HeuristicLimits(DEFAULT_CPP, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for PHP. 
     */
    public static HeuristicLimits mkPhp() {
        return new HeuristicLimits(DEFAULT_PHP, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for Scala. 
     */
    public static HeuristicLimits mkScala() {
        return new HeuristicLimits(DEFAULT_SCALA, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for Ruby. 
     */
    public static HeuristicLimits mkRuby() {
        return new HeuristicLimits(DEFAULT_RUBY, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * @return The default limits that apply for Lua.
     */
    public static HeuristicLimits mkLua() {
        return new HeuristicLimits(DEFAULT_LUA, SpeedVsRecallScenarioAdaptation.mk(getInstance().getSpeedVsRecallScenario()));
    }

    /**
     * Override the given defaults with values set via corresponding environment variables.
     * @param defaults Values to use, unless overwritten via environment variable.
     */
    private HeuristicLimits(HeuristicLimits defaults, SpeedVsRecallScenarioAdaptation speedVsRecallScenarioAdaptationOrNull) {
        // First create our own copy of the defaults ...
        HeuristicLimits defaultsCopy;
        {
            // The template is copied field by field so the adaptation below mutates only this copy
            // and never the shared static default.
            defaultsCopy = new HeuristicLimits();
            for (var field : defaults.getClass().getDeclaredFields()) {
                // Static fields such as DEFAULT and LOGGING_PREFIX are skipped; a field that
                // cannot be made accessible is silently left at its initializer value.
                if (0 == (field.getModifiers() & Modifier.STATIC) && field.trySetAccessible()) {
                    try {
                        field.set(defaultsCopy, field.get(defaults));
                    } catch (Exception ex) {
                        log.warn("Unable to copy field '{}' of HeuristicLimits", field.getName(), ex);
                    }
                }
            }
        }

        // ... and *then* apply the speed/recall demand adaptation
        if (null != speedVsRecallScenarioAdaptationOrNull) {
            // Adaptation runs before environment overrides, so an explicit env value always wins
            // over the speed/recall scenario.
            speedVsRecallScenarioAdaptationOrNull.adaptHeuristicLimits(defaultsCopy);
        }

        for (var field : defaultsCopy.getClass().getDeclaredFields()) {
            if (0 == (field.getModifiers() & Modifier.STATIC) && field.trySetAccessible()) {
                try {
                    // Every field is parsed as Integer, including the long maxGenericParsingSteps;
                    // setting an Integer into a long field works by widening, so values above
                    // Integer.MAX_VALUE cannot be given that way.
                    final var overwriteDefaultsValue = getIntValueFromEnvVarOrNull(field.getName());
                    if (null == overwriteDefaultsValue) {
                        field.set(this, field.get(defaultsCopy));
                    } else {
                        // An unparsable env value yields null and falls back to the adapted
                        // default rather than failing.
                        field.set(this, overwriteDefaultsValue);
                    }
                } catch (Exception ex) {
                    // A failing field is only logged and then keeps its initializer value, not the
                    // template value.
                    log.warn("Unable to set field '{}' of HeuristicLimits", field.getName(), ex);
                }
            }
        }

        // Path lengths from the configuration take precedence over both defaults and env vars; a
        // configured 0 means "not set" and leaves the earlier value.
        final var configuration = getInstance();
        if (configuration.getMaxTypeAnalysisPathLength() != 0) {
            this.maxTypeAnalysisPathLength = configuration.getMaxTypeAnalysisPathLength();
        }
        if (configuration.getMaxMemoryAnalysisPathLength() != 0) {
            this.maxMemoryAnalysisPathLength = configuration.getMaxMemoryAnalysisPathLength();
        }
        if (configuration.getMaxProtocolPathLength() != 0) {
            this.maxProtocolPathLength = configuration.getMaxProtocolPathLength();
        }
    }

    private Integer getIntValueFromEnvVarOrNull(String fieldName) {
        String envVarName = mkEnvVarNameForField(fieldName);
        String valAsString = System.getenv(envVarName);
        // An empty or invalid value is handled by the parser, which returns null here, so the
        // field keeps its default.
        return valAsString == null ? null : SimpleValueParsing.parseAsOrNull(valAsString, Integer.class, "env var " + envVarName);
    }

    /**
     * @param fieldName Name of the field in HeuristicLimits.
     * @return The name of the corresponding env var in SNAKE_UPPER_CASE.
     */
    public static String mkEnvVarNameForField(String fieldName) {
        return mkEnvVarNameForField(fieldName, CONFIG_ENV_VAR_PREFIX);
    }

    /**
     * @param fieldName Name of the field in HeuristicLimits.
     * @param pfix Prefix, needs to be UPPER_CASE_WITH_UNDERSCORES
     * @return The name of the corresponding env var in SNAKE_UPPER_CASE.
     */
    public static String mkEnvVarNameForField(String fieldName, String pfix) {
        // Each upper-case letter gets an underscore before it and other characters are
        // upper-cased, e.g. "maxTargetsForCall" becomes "MEND_SAST_CONFIG_MAX_TARGETS_FOR_CALL".
        final StringBuilder result = new StringBuilder(pfix);

        for (int i = 0; i < fieldName.length(); i++) {
            var ch = fieldName.charAt(i);
            // Digits pass through unchanged and consecutive capitals each get their own
            // underscore, e.g. "maxABC" becomes "MAX_A_B_C"; a leading capital would give a double
            // underscore after the prefix.
            if (Character.isUpperCase(ch)) {
                result.append("_");
                result.append(ch);
            } else {
                result.append(Character.toUpperCase(ch));
            }
        }

        return result.toString();
    }

    /**
     * Output the current contents of all heuristic limits using the logger.
     */
    public void logInfo() {
        log.info("Heuristic limits:");
        // Reflection lists the static fields too; the modifier check keeps them out of the log.
        for (var field : getClass().getDeclaredFields()) {
            if (0 == (field.getModifiers() & Modifier.STATIC) && field.trySetAccessible()) {
                Object value = null;
                try {
                    value = field.get(this);
                } catch (Exception ex) {
                    log.warn("Unable to read field '{}' of HeuristicLimits", field.getName(), ex);
                }

                // Fields that could not be read are left out rather than logged as null.
                if (null != value) {
                    log.info("  {}={}", field.getName(), value);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Gson serialises the instance fields only, so the static templates and constants do not
        // appear in the output.
        return new Gson().toJson(this);
    }
}
