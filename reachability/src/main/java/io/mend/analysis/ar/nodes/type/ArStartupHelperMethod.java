package io.mend.analysis.ar.nodes.type;

/**
 * A method made up to call an entry point after what it depends on.
 */
public interface ArStartupHelperMethod extends ArMethod {}
