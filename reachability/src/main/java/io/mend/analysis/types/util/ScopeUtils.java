package io.mend.analysis.types.util;

import io.mend.analysis.ar.nodes.type.ArFile;

/**
 * Helpers on the scopes of variables.
 */
public final class ScopeUtils {
    private static final String STARTUP_HELPER_FILE_NAME_SUFFIX = "-startup-helper-file";
    private static final String TMP_VAR_PREFIX = "_ws_tmp_var_";

    private ScopeUtils() {
    }

    /**
     * Whether the variable is a temporary of a startup helper method, such as a synthetic
     * receiver; those stay alive for the whole helper.
     */
    public static boolean isStartupHelperMethodVariable(ArFile arFileOrNull, String varName) {
        // varName must be non-null for helper files: it is only dereferenced after the file path
        // check passes, and null then throws.
        return null != arFileOrNull
                && null != arFileOrNull.getFilepath()
                && arFileOrNull.getFilepath().endsWith(STARTUP_HELPER_FILE_NAME_SUFFIX)
                && varName.startsWith(TMP_VAR_PREFIX);
    }
}
