package com.soltavex.prioritize.common.exception;

/**
 * Thrown when a reachability traversal does not finish in time; the run goes on with the other
 * modules.
 */
public class AnalysisTimeoutException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods that declare no throws clause.
     */
    public AnalysisTimeoutException(String message) {
        super(message);
    }
}
