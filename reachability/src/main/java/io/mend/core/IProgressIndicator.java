package io.mend.core;

/**
 * Receives the progress of long-running work.
 */
public interface IProgressIndicator {
}
