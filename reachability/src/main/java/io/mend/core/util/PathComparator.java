package io.mend.core.util;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * Orders paths by their text with '/' as separator, so the order is the same on every platform.
 */
public enum PathComparator implements Comparator<Path> {
    INSTANCE;

    @Override
    public int compare(Path first, Path second) {
        int result = first.toString().replace('\\', '/').compareTo(second.toString().replace('\\', '/'));
        // Ties after normalization, such as "a\\b" and "a/b", fall back to Path order, so distinct
        // paths are not treated as equal.
        return 0 != result ? result : first.compareTo(second);
    }
}
