/*
 * Defines a vulnerability source that is configured with the run's settings before it maps each
 * dependency to its known vulnerabilities.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.io.IOException;
import java.util.Collection;

/**
 * The known vulnerabilities of dependencies.
 */
public interface VulRepository<N extends Node> {

    /**
     * Dependencies without a vulnerability are absent from the multimap, not mapped to an empty
     * collection.
     */
    Multimap<Dependency, Vulnerability<N>> getDepToVuls(Collection<Dependency> dependencies)
            throws IOException, InterruptedException, InvalidDependencyException;

    /**
     * Must be called before getDepToVuls.
     */
    void configure(PrioritizeRequest.Configuration configuration);
}
