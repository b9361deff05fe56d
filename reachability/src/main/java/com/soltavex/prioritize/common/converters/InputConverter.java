/*
 * Base for language-specific handling of the scanner's dependency input. convertDeps flattens the
 * input, keeps the entries the subclass supports, converts them with DepInfoConverter, marks those
 * found in the top-level collection as direct and drops modules. validateDeps checks each
 * dependency and fails once for all invalid ones. enrichDeps runs the download and resolve hooks
 * in parallel batches and stops when failures reach a limit. Subclasses define isSupported and
 * ignoreValidation and may override the download, resolve, validation and grouping hooks.
 */
package com.soltavex.prioritize.common.converters;

import com.google.common.collect.Lists;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;

@Component
public abstract class InputConverter<N extends Node> {

    private static final Logger logger = LoggerFactory.getLogger(InputConverter.class);

    /**
     * Lower bound for the enrichment failure limit, so a small thread count still allows at least
     * five failures.
     */
    private static final int MIN_ENRICH_FAILURE_THRESHOLD = 5;

    protected EntryNodeConverter<N> entryNodeConverter;

    protected DepInfoConverter depInfoConverter;

    public InputConverter(EntryNodeConverter<N> entryNodeConverter, DepInfoConverter depInfoConverter) {
        this.entryNodeConverter = entryNodeConverter;
        this.depInfoConverter = depInfoConverter;
    }

    /**
     * Converts a dependency info tree to a {@link Dependency} tree.
     */
    public Set<Dependency> convertDeps(Collection<DependencyInfo> dependencyInfos) throws IOException {
        // Dependencies are collected in a HashSet, so entries that are equal by Dependency.equals
        // are kept once.
        Set<Dependency> dependencies = new HashSet<>();
        Set<DependencyInfo> flatDepInfos = DependencyUtils.getFlatDepInfos(dependencyInfos, false);
        Set<DependencyInfo> supportedDepInfos = getSupportedDepInfos(flatDepInfos);
        // Conversion starts only from supported entries, but toAnalysisDeps also converts their
        // descendants whatever their support, so child lists stay complete.
        Map<DependencyInfo, Dependency> converted = depInfoConverter.toAnalysisDeps(supportedDepInfos);
        for (DependencyInfo supportedDepInfo : supportedDepInfos) {
            logger.debug("Converting dependency {}", supportedDepInfo);
            Dependency dependency = converted.get(supportedDepInfo);
            // Direct means the entry appears in the caller's top-level collection, tested with
            // that collection's own contains.
            dependency.setDirect(dependencyInfos.contains(supportedDepInfo));
            dependencies.add(dependency);
        }
        // Modules are removed only after the direct flags are set.
        return getEligibleDeps(dependencies);
    }

    private Set<DependencyInfo> getSupportedDepInfos(Collection<DependencyInfo> dependencyInfos) {
        return dependencyInfos.stream().filter(this::isSupported).collect(Collectors.toSet());
    }

    public abstract boolean isSupported(DependencyInfo dependencyInfo);

    /**
     * Filters out module dependencies.
     */
    private Set<Dependency> getEligibleDeps(Collection<Dependency> dependencies) {
        return DependencyUtils.getFlatDeps(dependencies).stream().filter(this::isEligible).collect(Collectors.toSet());
    }

    private boolean isEligible(Dependency dependency) {
        return !dependency.isModule();
    }

    /**
     * Dependencies matching this predicate skip validation.
     */
    protected abstract Predicate<Dependency> ignoreValidation();

    /**
     * Checks every dependency before failing, so all problems are logged in one run; the exception
     * reports only the count. A check that throws counts as invalid.
     */
    public void validateDeps(Collection<Dependency> dependencies) throws InvalidDependencyException, InterruptedException {
        AtomicInteger invalidDeps = new AtomicInteger();
        for (Dependency dependency : dependencies) {
            if (ignoreValidation().test(dependency)) {
                logger.debug("Ignoring validation {}", dependency);
                continue;
            }
            if (!validateDep(dependency)) {
                invalidDeps.getAndIncrement();
            }
        }
        if (invalidDeps.get() > 0) {
            throw new InvalidDependencyException("Invalid dependencies detected: " + invalidDeps);
        }
    }

    /**
     * Enriches dependency metadata if needed.
     */
    public Collection<Dependency> enrichDeps(Collection<Dependency> dependencies) {
        // The failure counter is shared by all batches, so the limit applies to the whole run, not
        // to each batch.
        AtomicInteger failures = new AtomicInteger();
        int threshold = getFailureThreshold(dependencies);
        for (List<Dependency> partition : getPartitions(dependencies)) {
            // Every task in the batch is awaited before the failure check, so a started batch
            // always finishes.
            enrichPartition(partition, failures);
            // Throws a RuntimeException that wraps InvalidDependencyException; later batches are
            // then not enriched, and children are not enriched either.
            handleFailures(failures, threshold);
        }
        // enrich children
        return DependencyUtils.enrichDepChildren(dependencies);
    }

    /**
     * For example, 8 enrichment threads give a limit of max(8, 5) = 8, while 2 threads give 5.
     */
    private static int getFailureThreshold(Collection<Dependency> dependencies) {
        int enrichDepThreads = DependencyUtils.enrichDepThreads(dependencies);
        return Math.max(enrichDepThreads, MIN_ENRICH_FAILURE_THRESHOLD);
    }

    private static void handleFailures(AtomicInteger failures, int threshold) {
        if (failures.get() >= threshold) {
            throw new RuntimeException(new InvalidDependencyException("Enrichment aborted after " + failures.get() + " failed downloads; check registry connectivity"));
        }
    }

    /**
     * Each batch gets its own pool, sized by enrichDepThreads for that batch.
     */
    private void enrichPartition(Collection<Dependency> dependencies, AtomicInteger failures) {
        int threads = DependencyUtils.enrichDepThreads(dependencies);
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<?>> tasks = new ArrayList<>();
        dependencies.stream()
                .map(dep -> executor.submit(getEnrichDepTask(dep, failures)))
                .forEach(tasks::add);
        // shutdown refuses new tasks but lets submitted ones run; the awaits below block until all
        // of them end.
        executor.shutdown();
        // awaitTask swallows task errors, so failures show only through the shared counter.
        tasks.forEach(InputConverter::awaitTask);
    }

    /**
     * The batch size is the thread count for the whole collection and must be positive, because
     * Lists.partition rejects zero or less.
     */
    private static List<List<Dependency>> getPartitions(Collection<Dependency> dependencies) {
        int batchSize = DependencyUtils.enrichDepThreads(dependencies);
        return Lists.partition(Lists.newArrayList(dependencies), batchSize);
    }

    /**
     * Several threads update the counter, hence the AtomicInteger; the rethrow marks the Future as
     * failed, which awaitTask only logs.
     */
    private Runnable getEnrichDepTask(Dependency dependency, AtomicInteger failures) {
        return () -> {
            try {
                enrichDep(dependency);
            } catch (Exception e) {
                logger.warn("Failed to enrich dependency {}: {}", dependency, e.toString());
                failures.incrementAndGet();
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * resolveArtifact runs only when downloadGraph returns false. Both return false in this base
     * class, so nothing happens unless a subclass overrides them. Only an exception counts as a
     * failure, not two false results.
     */
    private void enrichDep(Dependency dependency) throws IOException, InterruptedException {
        Coordinates coordinates = dependency.getCoordinates();
        if (downloadGraph(dependency)) {
            logger.debug("Downloaded graph from S3 cache for {}", coordinates);
        } else if (resolveArtifact(dependency)) {
            logger.debug("Resolved artifact for {}", coordinates);
        }
    }

    /**
     * Failures from get, including a task's rethrown exception wrapped in ExecutionException, are
     * logged at debug level and ignored.
     */
    private static void awaitTask(Future<?> future) {
        try {
            future.get();
        } catch (Exception e) {
            logger.debug("Task failed: {}", e.getMessage());
        }
    }

    /**
     * Turns any exception from the checks into false, so one bad dependency counts as invalid
     * instead of ending validateDeps.
     */
    private boolean validateDep(Dependency dependency) {
        try {
            return isValidDep(dependency);
        } catch (Exception e) {
            logger.error("Failed to validate dependency {}", dependency, e);
        }
        return false;
    }

    /**
     * A missing hash fails at once, and a valid cached graph passes without further checks.
     * Otherwise the artifact, systemPath and coordinates are all checked, so that each problem is
     * logged, and all three must pass.
     */
    private boolean isValidDep(Dependency dependency) {
        Coordinates coordinates = dependency.getCoordinates();
        if (!ValidationUtils.hasHash(dependency)) {
            logger.warn("Missing sha1 and additionalSha1 for {}", coordinates);
            return false;
        }
        if (validateGraph(dependency)) {
            logger.debug("Downloaded graph from S3 cache, skipping system path validation for {}", coordinates);
            return true;
        }
        boolean validArtifact = validateArtifact(dependency);
        if (!validArtifact) {
            File artifact = dependency.getArtifact();
            logger.warn("Invalid artifact {} for {}", artifact, coordinates);
        }
        boolean validSystemPath = validateSystemPath(dependency);
        if (!validSystemPath) {
            String systemPath = dependency.getSystemPath();
            logger.warn("Invalid systemPath {} for {}", systemPath, coordinates);
        }
        boolean validCoordinates = isValidCoordinates(dependency);
        if (!validCoordinates) {
            logger.warn("Invalid coordinates {}", coordinates);
        }
        return validArtifact && validSystemPath && validCoordinates;
    }

    /**
     * Attempts to download the dependency graph from S3 cache.
     *
     * @return Returns true on success and false otherwise.
     */
    protected boolean downloadGraph(Dependency dependency) throws IOException, InterruptedException {
        // No cache here, so enrichDep always goes on to resolveArtifact.
        return false;
    }

    /**
     * Attempts to resolve the dependency artifact.
     */
    protected boolean resolveArtifact(Dependency dependency) throws IOException, InterruptedException {
        // Resolves nothing here.
        return false;
    }

    /**
     * Verifies downloadable dependency graph.
     */
    protected boolean validateGraph(Dependency dependency) {
        return ValidationUtils.isValidGraph(dependency);
    }

    /**
     * Verifies artifact file.
     */
    protected boolean validateArtifact(Dependency dependency) {
        return ValidationUtils.isValidArtifact(dependency);
    }

    /**
     * Verifies artifact file in system path.
     */
    protected boolean validateSystemPath(Dependency dependency) {
        return ValidationUtils.isValidSystemPath(dependency);
    }

    /**
     * Verifies dependency coordinates.
     */
    protected boolean isValidCoordinates(Dependency dependency) {
        return ValidationUtils.isValidCoordinates(dependency);
    }

    /**
     * Groups dependencies by modules; by default all of them go under the sources root.
     */
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        // The list is a new copy, so later changes to the input collection do not affect the
        // group.
        Map<Path, List<Dependency>> result = new HashMap<>();
        result.put(srcRoot, new LinkedList<>(dependencies));
        return result;
    }

    /**
     * Groups dependencies by sub-modules.
     */
    protected Map<Path, List<Dependency>> groupBySubModules(Path srcRoot, Collection<Dependency> dependencies) {
        // Dependencies from the same manifest directory share one list; for example, manifestPath
        // "app/build.file" puts a dependency under "app".
        Map<Path, List<Dependency>> result = new HashMap<>();
        logger.info("Grouping {} dependencies by sub-modules", dependencies.size());
        for (Dependency dependency : dependencies) {
            Path subModulePath = getSubModulePath(srcRoot, dependency);
            result.putIfAbsent(subModulePath, new LinkedList<>());
            result.get(subModulePath).add(dependency);
        }
        return result;
    }

    protected Path getSubModulePath(Path srcRoot, Dependency dependency) {
        String manifestPath = dependency.getManifestPath();
        if (manifestPath != null) {
            // A manifestPath with no directory part has a null parent, so such dependencies are
            // grouped under a null key, not under srcRoot.
            return Path.of(manifestPath).getParent();
        }
        return srcRoot;
    }

}
