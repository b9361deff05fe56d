package io.mend.analysis.ar;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells which temporary variables hold no value needed later, so their values can be dropped.
 */
public class DeadTmpVariableDetermination {

    private static final String RETURN_VAR_NAME = "_ws_tmp_var_:ret";

    private DeadTmpVariableDetermination() {
    }

    /**
     * True if varName is a temporary variable other than the return variable and no CFG path from
     * stmt's successors reads it before writing it again.
     */
    public static boolean isDeadNonReturnTmpVariableAfterStmt(String varName, ArNode stmt) {
        // Names that are not temporary, and the return variable, are never reported dead.
        if (!ArType.isTempVarName(varName) || RETURN_VAR_NAME.equals(varName)) {
            return false;
        }
        Set<ArNode> seen = new HashSet<>();
        // The walk starts at the successors, so a read inside stmt itself does not count.
        ArrayDeque<ArNode> work = new ArrayDeque<>(stmt.getSuccessors());
        while (!work.isEmpty()) {
            ArNode node = work.poll();
            // Each node is checked once, which ends the walk on CFG loops.
            if (!seen.add(node)) {
                continue;
            }
            ArIdentifier writtenOrNull = ArUtils.mkIdentifierBeingAssignedToOrNull(node);
            for (ArNode part : node.getDescendantsCopy()) {
                // The identifier being written is skipped, so a plain overwrite is not a read,
                // while a read elsewhere in the same node is.
                if (part != writtenOrNull && part instanceof ArIdentifier ident && varName.equals(ident.getName())) {
                    return false;
                }
            }
            // A path stops at a node that overwrites the variable, since later reads see the new
            // value.
            if (null == writtenOrNull || !varName.equals(writtenOrNull.getName())) {
                work.addAll(node.getSuccessors());
            }
        }
        return true;
    }
}
