package io.mend.analysis.ar.nodes.cfg;

/**
 * A CFG node that does nothing; it is removed when the CFG is cleaned.
 */
public interface ArNoop extends ArCfgNode {}
