package com.soltavex.prioritize.common.utils;

import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ValidationUtils {

    /**
     * Only the first package segment is compared, so "javax.swing" matches but "javafx.scene" does
     * not.
     */
    private static final Set<String> JAVA_SYSTEM_PACKAGES = Set.of("java", "javax", "jdk", "sun");

    public static boolean isValidFile(File file) {
        // False for null, directories and unreadable files.
        return file != null && file.isFile() && file.canRead();
    }

    public static boolean hasHash(Dependency dependency) {
        // Either hash is enough; blank strings count as missing.
        return StringUtils.isNotBlank(dependency.getSha1()) || StringUtils.isNotBlank(dependency.getAdditionalSha1());
    }

    /**
     * True when a DOT graph of the dependency was downloaded from a cache.
     */
    public static boolean isValidGraph(Dependency dependency) {
        return isValidPath(dependency.getDotFile());
    }

    public static boolean isValidArtifact(Dependency dependency) {
        return isValidFile(dependency.getArtifact());
    }

    public static boolean isValidSystemPath(Dependency dependency) {
        String systemPath = dependency.getSystemPath();
        // A null path is rejected before new File, which would throw on null.
        return systemPath != null && isValidFile(new File(systemPath));
    }

    /**
     * Artifact id and version are needed; the group id falls back to the artifact id.
     */
    public static boolean isValidCoordinates(Dependency dependency) {
        Coordinates coordinates = dependency.getCoordinates();
        return coordinates != null && StringUtils.isNotBlank(coordinates.getArtifactId())
                && StringUtils.isNotBlank(coordinates.getVersion());
    }

    public static boolean isValidPath(Path path) {
        return path != null && Files.isRegularFile(path) && Files.isReadable(path);
    }

    /**
     * The JDK's own packages; the default package ("" or null) is not one of them.
     */
    public static boolean isJavaSystem(String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        return JAVA_SYSTEM_PACKAGES.contains(StringUtils.substringBefore(packageName, "."));
    }
}
