package com.soltavex.prioritize.common.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Maven-style coordinates of a dependency; the constructor takes the artifact id first.
 */
@Getter
@EqualsAndHashCode
public class Coordinates {

    private final String artifactId;
    private final String groupId;
    private final String version;

    public Coordinates(String artifactId, String groupId, String version) {
        this.artifactId = artifactId;
        this.groupId = groupId;
        this.version = version;
    }

    @Override
    public String toString() {
        // For example, artifact "core", group "org.x" and version "1.0" print "org.x:core:1.0". A
        // null part prints as "null".
        return groupId + ":" + artifactId + ":" + version;
    }
}
