package io.mend.analysis.utils;

import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.FqnUtils;

/**
 * Causes for include-style invocations whose target file writes back into a scope it shares with
 * the including file.
 */
public final class SharedScopeWritebackUtil {
    private SharedScopeWritebackUtil() {
    }

    /**
     * For an invocation that carries the shared-scope write-back data and enters a file, the
     * variable of a scope taken from the summary is recorded as written back from the same
     * variable of the entered file; other invocations are left alone.
     */
    public static void registerWriteBackCausesInMemoryLocationMapping(MemoryLocationMapping accu,
                                                                      ArInvocation invocation, ArType exitedType,
                                                                      ArType scopeFromSummary, String varName) {
        // All three conditions must hold. The last one keeps a file from being mapped onto itself
        // when the summary scope is the file just left.
        if (exitedType instanceof ArFile
                && null != invocation.getLanguageSpecificDataOrNull(FqnUtils.SHARED_SCOPE_WRITEBACK_TARGET_ABS_PATHS)
                && !scopeFromSummary.equals(exitedType)) {
            // Both sides use the same variable name, so only the scope differs between the written
            // location and its cause.
            accu.addMapping(scopeFromSummary, varName, exitedType, varName);
        }
    }
}
