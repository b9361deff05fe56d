/*
 * Selects and prepares Java jar dependencies for analysis. isSupported picks them out, and
 * downloadGraph fetches each one's stored graph through the graph repository and records the local
 * dot file path on the dependency. Grouping by modules reuses the base class's sub-module
 * grouping.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;

@Component
public class JavaInputConverter extends InputConverter<ClassElement> {

    /**
     * Used both as the dependency type name and, with a leading dot, as the file extension.
     */
    private static final String JAR = "jar";

    private final GraphRepository<ClassElement> graphRepository;

    @Autowired
    public JavaInputConverter(EntryNodeConverter<ClassElement> entryNodeConverter, DepInfoConverter depInfoConverter,
                              GraphRepository<ClassElement> graphRepository) {
        super(entryNodeConverter, depInfoConverter);
        this.graphRepository = graphRepository;
    }

    /**
     * Java jar dependencies: of type jar, or with a jar file as system path.
     */
    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        String systemPath = dependencyInfo.getSystemPath();
        // A dependency of type "jar" matches whatever its path. One of another type with system
        // path "lib/x.jar" matches through the extension. A null path with another type does not
        // match, and the check is case sensitive, so "x.JAR" is not matched.
        return JAR.equals(dependencyInfo.getType()) || (systemPath != null && systemPath.endsWith("." + JAR));
    }

    /**
     * An optional dependency may be left out of the build, so its absence is no error.
     */
    @Override
    protected Predicate<Dependency> ignoreValidation() {
        return Dependency::isOptional;
    }

    @Override
    protected boolean downloadGraph(Dependency dependency) {
        if (graphRepository.downloadGraph(dependency)) {
            // The dot file path is set only after a successful download, so a failed download
            // leaves the dependency's dot file as it was.
            dependency.setDotFile(graphRepository.getDotFileInfo(dependency).toLocalDotFilePath());
            return true;
        }
        return false;
    }

    @Override
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        return groupBySubModules(srcRoot, dependencies);
    }
}
