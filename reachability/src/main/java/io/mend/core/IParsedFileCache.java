package io.mend.core;

import java.nio.file.Path;

/**
 * Remembers which files timed out while being parsed, so they are not parsed again.
 */
public interface IParsedFileCache {
    /**
     * True only for a file passed to timedOut earlier.
     */
    boolean wasTimedOutBefore(Path file);

    void timedOut(Path file);
}
