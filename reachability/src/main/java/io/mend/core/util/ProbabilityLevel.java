package io.mend.core.util;

/**
 * How likely a property holds, e.g. whether an entry point produces HTML.
 */
public enum ProbabilityLevel {
    /**
     * Declared from least to most likely, so ordinal and compareTo follow likelihood.
     */
    LOW,
    MEDIUM,
    HIGH
}
