package com.soltavex.prioritize.common.utils;

import java.nio.file.Path;

public class TempDirUtils {

    private static final String LOCAL_DOT_REPO = "reachability-dot-repo";

    /**
     * A stable folder under the temp directory, so a later run reuses the graphs of earlier ones.
     */
    public static Path localDotRepo() {
        // Only the path is built; the folder is not created here.
        return Path.of(System.getProperty("java.io.tmpdir"), LOCAL_DOT_REPO);
    }
}
