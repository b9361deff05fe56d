/*
 * Checks when a temporary counts as dead after a statement: here that holds where the next access
 * to it is a write rather than a read. The method is built as a write, a read, a call whose result
 * overwrites the temporary, and a final read.
 */
package io.mend.analysis.ar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeadTmpVariableDeterminationTest {

    @Test
    void aTemporaryIsDeadAfterItsLastReadOrWhenOverwrittenFirst() {
        ArMethodImpl method = ArUtilsTest.mkMethod("m");
        ArNode write = ArUtilsTest.append(method, ArUtils.mkAssignment("_ws_tmp_var_1", ArUtils.mkIdentifier("a", null)));
        ArNode read = ArUtilsTest.append(method, ArUtils.mkMethodInvocation(
                ArUtils.mkIdentifier("f", null), List.of(ArUtils.mkIdentifier("_ws_tmp_var_1", null))));
        // The trailing identifier receives the call's result, so this statement writes
        // _ws_tmp_var_1.
        ArNode overwrite = ArUtilsTest.append(method, ArUtils.mkMethodInvocation(ArUtils.mkIdentifier("g", null),
                List.of(), false, ArUtils.mkIdentifier("_ws_tmp_var_1", null)));
        ArUtilsTest.append(method, ArUtils.mkAssignment("b", ArUtils.mkIdentifier("_ws_tmp_var_1", null)));

        // The temporary is not dead after the write, because the read in f(...) comes next.
        assertFalse(DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt("_ws_tmp_var_1", write));
        // Overwritten by the call's result before the next read.
        assertTrue(DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt("_ws_tmp_var_1", read));
        // After the overwrite, the final assignment to b still reads the temporary.
        assertFalse(DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt("_ws_tmp_var_1", overwrite));
        // Neither the return variable nor the non-temporary a is reported dead after the read.
        assertFalse(DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt("_ws_tmp_var_:ret", read));
        assertFalse(DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt("a", read));
    }
}
