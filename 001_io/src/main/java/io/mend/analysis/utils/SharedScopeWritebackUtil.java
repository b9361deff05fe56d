package io.mend.analysis.utils;

import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;

/**
 * Causes for include-style invocations whose target file writes back into a scope it shares with
 * the including file.
 */
public final class SharedScopeWritebackUtil {
    private SharedScopeWritebackUtil() {
    }

    /**
     * For an invocation that carries the shared-scope write-back data and enters a file, the
     * variable of the scope taken from the summary is recorded as written back into the same
     * variable of the invocation's scope; other invocations are left alone.
     */
    public static void registerWriteBackCausesInMemoryLocationMapping(MemoryLocationMapping accu,
                                                                      ArInvocation invocation, ArType exitedType,
                                                                      ArType scopeFromSummary, String varName) {
        if (exitedType instanceof ArFile
                && null != invocation.getLanguageSpecificDataOrNull("sharedScopeWritebackTargetAbsPaths")
                && !scopeFromSummary.equals(invocation.getContainingType())) {
            accu.addMapping(invocation.getContainingType(), varName, scopeFromSummary, varName);
        }
    }
}
