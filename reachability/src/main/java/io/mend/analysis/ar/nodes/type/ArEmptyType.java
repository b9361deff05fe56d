package io.mend.analysis.ar.nodes.type;

/**
 * A type that stands for no real type.
 */
public interface ArEmptyType extends ArType {}
