package io.mend.core.exceptions;

/**
 * Thrown when a time limit, such as the parsing timeout of a file, has been reached.
 */
public class TimeoutRuntimeException extends RuntimeException {
}
