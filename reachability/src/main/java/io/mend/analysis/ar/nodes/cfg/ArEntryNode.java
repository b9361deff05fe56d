package io.mend.analysis.ar.nodes.cfg;

/**
 * The first CFG node of a type.
 */
public interface ArEntryNode extends ArCfgNode {}
