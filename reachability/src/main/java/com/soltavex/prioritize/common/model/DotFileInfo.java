package com.soltavex.prioritize.common.model;

import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a dependency's DOT graph lives: {@code <language>/<version>/<hash>.dot}, under the local
 * root, the S3 key prefix or the cloud storage.
 */
@Getter
@ToString
public class DotFileInfo {

    private static final String DOT_EXTENSION = ".dot";

    private final Dependency dependency;
    private final String graphLanguage;
    private final String graphVersion;
    private final Path root;

    public DotFileInfo(Dependency dependency, String graphLanguage, String graphVersion, Path root) {
        this.dependency = dependency;
        this.graphLanguage = graphLanguage;
        this.graphVersion = graphVersion;
        this.root = root;
    }

    /**
     * The name comes from getHash, so sha1 wins over additionalSha1; a sha1 of abc gives
     * "abc.dot".
     */
    public String toDotFileName() {
        return dependency.getHash() + DOT_EXTENSION;
    }

    public Path getRelativeDotPath() {
        return Path.of(graphLanguage, graphVersion, toDotFileName());
    }

    /**
     * For example, root /cache, language lang and version v1 give /cache/lang/v1/abc.dot.
     */
    public Path toLocalDotFilePath() {
        return root.resolve(getRelativeDotPath());
    }
}
