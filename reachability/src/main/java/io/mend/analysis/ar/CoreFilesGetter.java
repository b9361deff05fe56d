package io.mend.analysis.ar;

import java.nio.file.Path;
import java.util.List;

/**
 * Gives the core files of a domain, the files to be analysed before all others.
 */
@FunctionalInterface
public interface CoreFilesGetter {
    /**
     * The domain is fixed by the implementing object, so the call takes no argument.
     */
    List<Path> getCoreFiles();
}
