/*
 * Builds Dependency objects that mirror DependencyInfo trees, in two passes. A worklist walk first
 * creates one childless Dependency for each DependencyInfo instance reachable from the roots. A
 * second pass then links each Dependency to the converted forms of its source's children. Because
 * each instance is converted once, an entry shared by several parents becomes one shared
 * Dependency, and cycles do not cause endless work.
 */
package com.soltavex.prioritize.common.converters;

import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;

/**
 * Converts a dependency info tree to a {@link Dependency} tree.
 */
@Component
public class DepInfoConverter {

    private static final Logger logger = LoggerFactory.getLogger(DepInfoConverter.class);

    /**
     * The returned map covers the roots and all their descendants, so callers can look up any of
     * those instances directly.
     */
    public Map<DependencyInfo, Dependency> toAnalysisDeps(Collection<DependencyInfo> roots) throws IOException {
        // keyed by identity, so equal but distinct entries are converted separately
        Map<DependencyInfo, Dependency> converted = new IdentityHashMap<>();
        // Used as a stack through push and pop, so the walk is depth-first; the order does not
        // change the result because children are wired only afterwards.
        Deque<DependencyInfo> worklist = new ArrayDeque<>(roots);
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.pop();
            // An instance can be pushed twice before it is converted, for example a child of two
            // parents pushed by both; this check keeps it from being converted again.
            if (converted.containsKey(dependencyInfo)) {
                continue;
            }
            logger.trace("Converting dependency {}", dependencyInfo);
            // Children stay unset for now because some of them may not be converted yet.
            converted.put(dependencyInfo, toChildlessDep(dependencyInfo));
            for (DependencyInfo child : dependencyInfo.getChildren()) {
                if (!converted.containsKey(child)) {
                    worklist.push(child);
                }
            }
        }
        wireChildren(converted);
        return converted;
    }

    private Dependency toChildlessDep(DependencyInfo dependencyInfo) throws IOException {
        return Dependency.builder()
                .sha1(dependencyInfo.getSha1())
                .additionalSha1(dependencyInfo.getAdditionalSha1())
                .coordinates(getCoordinates(dependencyInfo))
                .artifact(getValidArtifact(dependencyInfo))
                .optional(dependencyInfo.isOptional())
                .module(dependencyInfo.getIsModule())
                .type(dependencyInfo.getType())
                .manifestPath(dependencyInfo.getDependencyFile())
                .dependencyType(dependencyInfo.getDependencyType())
                .systemPath(dependencyInfo.getSystemPath())
                .purl(dependencyInfo.getPurl())
                .build();
    }

    /**
     * Runs only after the whole walk, so every child was pushed and converted and each lookup
     * finds its Dependency; children keep the order of getChildren.
     */
    private void wireChildren(Map<DependencyInfo, Dependency> converted) {
        // wire direct children
        for (Map.Entry<DependencyInfo, Dependency> entry : converted.entrySet()) {
            List<Dependency> children = new LinkedList<>();
            for (DependencyInfo child : entry.getKey().getChildren()) {
                children.add(converted.get(child));
            }
            entry.getValue().setChildren(children);
        }
    }

    private Coordinates getCoordinates(DependencyInfo dependencyInfo) {
        String artifactId = dependencyInfo.getArtifactId();
        String groupId = getGroupId(dependencyInfo);
        String version = dependencyInfo.getVersion();
        return new Coordinates(artifactId, groupId, version);
    }

    /**
     * For example, an entry with artifactId "lib" and no groupId gets group "lib".
     */
    protected String getGroupId(DependencyInfo dependencyInfo) {
        String groupId = dependencyInfo.getGroupId();
        return groupId != null ? groupId : dependencyInfo.getArtifactId();
    }

    /**
     * Returns null when there is no systemPath or the file fails isValidFile; the Dependency then
     * has no artifact.
     */
    protected File getValidArtifact(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath != null) {
            File artifact = new File(systemPath);
            if (ValidationUtils.isValidFile(artifact)) {
                return artifact;
            }
        }
        return null;
    }

}
