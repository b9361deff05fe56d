package io.mend.analysis.ar.nodes.cfg;

/**
 * A call made up by the analysis, such as the calls of a startup-helper method.
 */
public interface ArSyntheticInvocation extends ArInvocation {}
