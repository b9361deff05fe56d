package io.mend.analysis.ar.nodes.cfg;

/**
 * An annotation standing in the CFG; it never throws.
 */
public interface ArAnnotation extends ArCfgNode {}
