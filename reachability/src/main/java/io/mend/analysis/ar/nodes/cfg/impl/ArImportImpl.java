/*
 * Represents an import as an invocation node, keeping the imported name and a file path that may
 * be null when unknown. Its text form adds the result prefix when a result identifier is set, as
 * in "x <- import os".
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImport;

import lombok.Getter;

public class ArImportImpl extends ArInvocationImpl implements ArImport {
    private static final long serialVersionUID = 1L;

    @Getter
    private final String name;

    @Getter
    private final String importedFilepathOrNull;

    public ArImportImpl(String name, String importedFilepathOrNull) {
        this.name = name;
        this.importedFilepathOrNull = importedFilepathOrNull;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toString() {
        return mkResultPrefix() + "import " + name;
    }
}
