/*
 * Gathers the names of environment variables that turn on debugging aids and builds regex matchers
 * from them. The constants are only names; mkMatchPredicate delegates to mkMatchPattern, which
 * compiles whatever the named variable holds. An unset variable yields a matcher that accepts
 * every string.
 */
package io.mend.analysis.utils;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class DbgEnvVarNames {
    public static final String DBG_STMT_MATCH_TYPES_ID = "MEND_SAST_DEBUG_MATCH_TYPES_STMT_ID";
    public static final String DBG_STMT_MATCH_TYPES_PATTERN = "MEND_SAST_DEBUG_MATCH_TYPES_STMT_PATTERN";
    public static final String DBG_PROTOCOLS = "MEND_SAST_DEBUG_PROTOCOLS";
    public static final String DBG_START = "MEND_SAST_DEBUG_START";
    public static final String DEFAULT_SOLVER_DEBUG_LEVEL = "DEFAULT_SOLVER_DEBUG_LEVEL";
    public static final String DBG_BATCH = "MEND_SAST_DEBUG_BATCH";
    public static final String DBG_SUBBATCH = "MEND_SAST_DEBUG_SUBBATCH";
    public static final String DBG_CALL_GRAPH_DUMP_BATCH = "MEND_SAST_DEBUG_CALL_GRAPH_DUMP_BATCH";
    public static final String DBG_DET_CHECK = "MEND_SAST_DEBUG_DET_CHECK";
    public static final String DBG_PROTOCOL_RESULTS = "MEND_SAST_DEBUG_PROTOCOL_RESULTS";
    public static final String DBG_EXTRA_SOURCE_FILE_PATTERNS = "MEND_SAST_DEBUG_EXTRA_SOURCE_FILE_PATTERNS";
    public static final String DBG_SOLVER_ANALYSIS_KIND = "MEND_SAST_DEBUG_SOLVER_ANALYSIS_KIND";

    public static final String DBG_CALL_TO_MK_MATCHES_STMT_ID = "MEND_SAST_DEBUG_CALL_TO_MK_MATCHES_STMT_ID";
    public static final String DBG_CALL_TO_MATCH_TYPES_STMT_ID = "MEND_SAST_DEBUG_CALL_TO_MATCH_TYPES_STMT_ID";

    public static final String DBG_TYPE_ANY_PATTERN = "MEND_SAST_DEBUG_TYPE_ANY_PATTERN";
    public static final String DBG_TYPE_EXTERNAL_CACHE_FQN_PATTERN = "MEND_SAST_DEBUG_TYPE_EXTERNAL_CACHE_FQN_PATTERN";
    public static final String DBG_TYPE_CALL_TARGET_PATTERN = "MEND_SAST_DEBUG_TYPE_CALL_TARGET_PATTERN";
    public static final String DBG_TYPE_CALL_GRAPH_PATTERN = "MEND_SAST_DEBUG_TYPE_CALL_GRAPH_PATTERN";
    public static final String DBG_TYPE_MEMBER_RESOLUTION_PATTERN = "MEND_SAST_DEBUG_TYPE_MEMBER_RESOLUTION_PATTERN";
    public static final String DBG_TYPE_FIELD_DECLARATION_PATTERN = "MEND_SAST_DEBUG_TYPE_FIELD_DECLARATION_PATTERN";

    /**
     * asMatchPredicate uses Matcher.matches, so the whole string must match. For example, with the
     * value "Foo", the predicate accepts "Foo" but rejects "FooBar"; "Foo.*" accepts both.
     */
    public static Predicate<String> mkMatchPredicate(String envVarName) {
        return mkMatchPattern(envVarName).asMatchPredicate();
    }

    /**
     * When the variable is unset, the fallback ".*" matches any input. A set value that is not a
     * valid regex makes Pattern.compile throw PatternSyntaxException at this call. Each call
     * compiles the pattern anew, so callers that match often should keep the result.
     */
    public static Pattern mkMatchPattern(String envVarName) {
        return Pattern.compile(System.getenv().getOrDefault(envVarName, ".*"));
    }
}
