/*
 * Resolves an artifact only from the dependency's system path string.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.model.Dependency;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * The artifact that the dependency's system path names.
 */
@Component
public class SystemPathArtifactRepository implements ArtifactRepository {

    @Override
    public Path get(Dependency dependency) {
        String systemPath = dependency.getSystemPath();
        // The path is returned without checking that a file exists there. A dependency without a
        // system path gets null.
        return systemPath != null ? Path.of(systemPath) : null;
    }
}
