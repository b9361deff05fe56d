package io.mend.analysis.ar.nodes.cfg;

/**
 * A CFG node where branches meet.
 */
public interface ArJoin extends ArCfgNode {}
