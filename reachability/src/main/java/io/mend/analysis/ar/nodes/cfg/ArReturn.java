package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * A return of its expression.
 */
public interface ArReturn extends ArCfgNode {
    ArNode getExpression();
}
