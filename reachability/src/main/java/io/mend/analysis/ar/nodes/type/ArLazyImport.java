package io.mend.analysis.ar.nodes.type;

/**
 * An import whose file is loaded only when needed.
 */
public interface ArLazyImport extends ArType {}
