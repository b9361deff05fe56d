package io.mend.core.dto;

/**
 * Why a source file was skipped. The declaration order is the priority order: a file registered
 * twice keeps the reason declared first.
 */
public enum SkipReason {
    /**
     * Reordering these constants changes which reason a file registered twice keeps.
     */
    EXCLUDED_BY_PATTERN,
    TOO_LARGE,
    PARSING_TIMEOUT,
    PARSING_ERROR,
    UNSUPPORTED
}
