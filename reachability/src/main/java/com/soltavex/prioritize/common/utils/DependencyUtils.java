package com.soltavex.prioritize.common.utils;

import com.soltavex.prioritize.common.model.Dependency;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;

public class DependencyUtils {

    private static final int MAX_ENRICH_THREADS = 8;

    /**
     * The given dependency infos and all their descendants. Module entries themselves are left out
     * unless includeModules is set; their children are always walked.
     */
    public static Set<DependencyInfo> getFlatDepInfos(Collection<DependencyInfo> roots, boolean includeModules) {
        Set<DependencyInfo> result = new HashSet<>();
        // Kept apart from result because skipped modules must still be marked as seen. Otherwise a
        // cycle through a module would never end.
        Set<DependencyInfo> visited = new HashSet<>();
        Deque<DependencyInfo> worklist = new ArrayDeque<>(roots);
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.pop();
            if (!visited.add(dependencyInfo)) {
                continue;
            }
            if (includeModules || !dependencyInfo.getIsModule()) {
                result.add(dependencyInfo);
            }
            // Shared children and cycles are expanded only once, thanks to the visited check
            // above.
            worklist.addAll(dependencyInfo.getChildren());
        }
        return result;
    }

    /**
     * The given dependencies and all their descendants.
     */
    public static Set<Dependency> getFlatDeps(Collection<Dependency> dependencies) {
        Set<Dependency> result = new HashSet<>();
        Deque<Dependency> worklist = new ArrayDeque<>(dependencies);
        while (!worklist.isEmpty()) {
            Dependency dependency = worklist.pop();
            // Result doubles as the visited set. A dependency already present, as by equals, has
            // its children not queued again, which ends cycles.
            if (result.add(dependency)) {
                worklist.addAll(dependency.getChildren());
            }
        }
        return result;
    }

    /**
     * Children are the same instances as the enriched dependencies, so enrichment already reached
     * them; the enriched dependencies are returned as they are.
     */
    public static Collection<Dependency> enrichDepChildren(Collection<Dependency> dependencies) {
        return new LinkedList<>(dependencies);
    }

    /**
     * One thread per dependency, at least one and at most MAX_ENRICH_THREADS.
     */
    public static int enrichDepThreads(Collection<Dependency> dependencies) {
        // For example, 3 dependencies give 3 threads, 20 give 8, and none gives 1.
        return Math.max(1, Math.min(dependencies.size(), MAX_ENRICH_THREADS));
    }
}
