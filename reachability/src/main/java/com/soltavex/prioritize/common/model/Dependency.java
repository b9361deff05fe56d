package com.soltavex.prioritize.common.model;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A dependency of the analysed application. Equality and hash use the hashes and coordinates
 * only, since children are attached after construction and direct is set later.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
public class Dependency {

    @EqualsAndHashCode.Include
    @ToString.Include
    private String sha1;
    @EqualsAndHashCode.Include
    private String additionalSha1;
    @EqualsAndHashCode.Include
    @ToString.Include
    private Coordinates coordinates;
    private File artifact;
    private boolean optional;
    private boolean module;
    private String type;
    private String manifestPath;
    private String dependencyType;
    private String systemPath;
    private String purl;
    private boolean direct;
    /**
     * The local DOT graph of this dependency, once it was downloaded from a cache.
     */
    private Path dotFile;
    /**
     * Without Builder.Default the builder would leave children null; with it every built instance
     * starts with its own empty list that children can be added to.
     */
    @Builder.Default
    private List<Dependency> children = new LinkedList<>();

    /**
     * The sha1, or the additional sha1 when there is none.
     */
    public String getHash() {
        // Null only when both sha1 and additionalSha1 are null.
        return sha1 != null ? sha1 : additionalSha1;
    }
}
