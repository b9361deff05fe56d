package io.mend.analysis.reachability;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reachability data kept for the incremental analysis: the extra files each file depends on,
 * such as the templates it includes. Thread-safe.
 */
public class ReachabilityData {
    private final Map<Path, Set<Path>> additionalFileDependencies = new ConcurrentHashMap<>();

    public void addAdditionalFileDependency(Path usingFileRelative, Path dependencyRelative) {
        // The value sets are concurrent as well, so two threads may add dependencies for the same
        // file at once. A repeated pair is stored only once.
        additionalFileDependencies.computeIfAbsent(usingFileRelative, x -> ConcurrentHashMap.newKeySet())
                .add(dependencyRelative);
    }
}
