package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.core.Language;

import lombok.Getter;

/**
 * A source file; its name is its file path.
 */
public class ArFileImpl extends ArTypeImpl implements ArFile {
    private static final long serialVersionUID = 1L;

    @Getter
    private final String filepath;

    public ArFileImpl(Language language, String filepath) {
        this.filepath = filepath;
        // Because the name is the path, the fully qualified name of a type in this file starts
        // with the path.
        setName(filepath);
        // This fixes the language for the file and for whatever inherits it.
        initialize(language);
    }

    /**
     * A file's body runs when the file is loaded or imported.
     */
    @Override
    public boolean isCallable() {
        return true;
    }
}
