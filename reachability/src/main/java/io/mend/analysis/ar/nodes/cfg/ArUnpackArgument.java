package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * An argument whose values are unpacked into several parameters.
 */
public interface ArUnpackArgument extends ArNode {}
