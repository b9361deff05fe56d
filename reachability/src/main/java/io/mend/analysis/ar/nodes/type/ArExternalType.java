package io.mend.analysis.ar.nodes.type;

/**
 * A type outside the analysed code, known by name alone.
 */
public interface ArExternalType extends ArType {}
