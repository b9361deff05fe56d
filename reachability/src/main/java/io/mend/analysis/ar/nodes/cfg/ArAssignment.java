package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * An assignment of its right-hand side to its left-hand side.
 */
public interface ArAssignment extends ArCfgNode {
    /**
     * The target written; getRhs gives the value assigned to it.
     */
    ArNode getLhs();

    ArNode getRhs();
}
