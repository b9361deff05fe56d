/*
 * Works out where output files go and creates their parent directories before they are written.
 */
package com.soltavex.prioritize.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class OutputUtils {

    /**
     * Without an output directory the file goes to the working directory.
     */
    public static File getOutputFile(Path outputDir, String fileName) {
        return outputDir != null ? outputDir.resolve(fileName).toFile() : new File(fileName);
    }

    public static void makeParentDir(File file) throws IOException {
        // Making the path absolute gives a bare name such as "report.json" the working directory
        // as its parent instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
    }
}
