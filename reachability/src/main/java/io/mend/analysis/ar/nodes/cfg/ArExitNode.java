package io.mend.analysis.ar.nodes.cfg;

/**
 * The last CFG node of a type.
 */
public interface ArExitNode extends ArCfgNode {}
