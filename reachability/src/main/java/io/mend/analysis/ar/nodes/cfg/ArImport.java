package io.mend.analysis.ar.nodes.cfg;

/**
 * An import, seen as a call of the imported file; the file path may be unknown.
 */
public interface ArImport extends ArInvocation {
    String getName();

    /**
     * Null when unknown, so check before resolving the file.
     */
    String getImportedFilepathOrNull();
}
