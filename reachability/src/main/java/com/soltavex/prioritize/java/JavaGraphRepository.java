/*
 * Java variant of the graph repository. It passes the dot file repository and converter to the
 * common base, tags its graphs with language "java" and version "1", leaves built graphs
 * unchanged, and skips validation for optional dependencies.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JavaGraphRepository extends GraphRepository<ClassElement> {

    @Autowired
    public JavaGraphRepository(DotGraphRepository<ClassElement> dotFileRepository, DotGraphConverter<ClassElement> dotGraphConverter) {
        super(dotFileRepository, dotGraphConverter);
        // These are fields of the base class, set after its constructor has returned.
        this.graphLanguage = "java";
        this.graphVersion = "1";
    }

    /**
     * Java class graphs are used as they are built.
     */
    @Override
    protected void extendGraph(Graph<ClassElement> graph, Dependency dependency) {
        // nothing to add
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        // Validation is skipped exactly when the dependency is marked optional.
        return dependency.isOptional();
    }
}
