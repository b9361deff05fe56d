package io.mend.core.util;

/**
 * Produces the delays that slow down work, such as parsing, when the system is busy.
 */
public interface IThrottler {
}
