package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * A node of a control-flow graph.
 */
public interface ArCfgNode extends ArNode {}
