package io.mend.core.util;

import java.util.HashMap;
import java.util.Set;

/**
 * The URL data of an entry point: each key maps to its set of values.
 */
public class UrlData extends HashMap<String, Set<String>> {
    /**
     * Kept fixed so serialized instances stay readable after recompiling, since HashMap is
     * Serializable.
     */
    private static final long serialVersionUID = 1L;
}
