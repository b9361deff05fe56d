package io.mend.analysis.intf;

/**
 * Implemented by exceptions that are expected during the analysis and logged as a warning
 * without a stack trace.
 */
public interface ISuppressibleException {
    /**
     * Lets code holding this interface read the exception's message.
     */
    String getMessage();
}
