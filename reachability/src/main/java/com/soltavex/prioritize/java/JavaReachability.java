/*
 * Java reachability. It keeps the injected graph repository, installs a JavaGraphModifier on the
 * inherited analysis, treats a class as internal by its external attribute, and forwards request
 * configuration to the repository.
 */
package com.soltavex.prioritize.java;

import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.java.JavaGraphModifier;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JavaReachability extends Reachability<ClassElement> {

    @Autowired
    public JavaReachability(GraphRepository<ClassElement> graphRepository) {
        this.graphRepository = graphRepository;
        // The modifier is set in the constructor, so it is in place before any analysis runs on
        // this component.
        reachAnalysis.setGraphModifier(new JavaGraphModifier());
    }

    /**
     * Classes of the dependency's own jar; the classes it only refers to are marked external.
     */
    @Override
    protected boolean isInternal(ClassElement node) {
        // Only the exact string "false" makes a node internal, so a missing attribute or any other
        // value counts as external.
        return Boolean.FALSE.toString().equals(node.getAttribute(Node.EXTERNAL));
    }

    @Override
    public void configure(PrioritizeRequest.Configuration requestConfiguration) {
        graphRepository.configure(requestConfiguration);
    }
}
