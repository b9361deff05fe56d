package io.mend.core.parser.mapping;

import java.io.Serializable;

import lombok.Value;

/**
 * A position in a source file; lines count from 1.
 */
@Value
public class ArPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ArPosition HEAD = new ArPosition(1);

    int line;

    /**
     * The start of a file, used for nodes that have no source location of their own.
     */
    public static ArPosition head() {
        return HEAD;
    }
}
