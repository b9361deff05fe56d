package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.model.Dependency;

import java.nio.file.Path;

/**
 * Where a dependency's artifact lies locally; null when it has none.
 */
public interface ArtifactRepository {

    /**
     * Callers must handle null, which means the dependency has no local artifact.
     */
    Path get(Dependency dependency);
}
