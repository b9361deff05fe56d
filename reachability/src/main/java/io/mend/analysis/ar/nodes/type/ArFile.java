package io.mend.analysis.ar.nodes.type;

/**
 * A source file, the outermost type.
 */
public interface ArFile extends ArType {
    /**
     * The file path, which ArFileImpl also uses as the name.
     */
    String getFilepath();
}
