package io.mend.core.parser.mapping;

import java.io.Serializable;

import lombok.Value;

/**
 * The source range of a node, from its start to its end position.
 */
@Value
public class ArRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ArRange HEAD = new ArRange(ArPosition.head(), ArPosition.head());

    ArPosition start;
    ArPosition end;

    /**
     * The empty range at the start of a file.
     */
    public static ArRange head() {
        return HEAD;
    }
}
