package com.soltavex.prioritize.common.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.AnalysisTimeoutException;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.parser.EntryParser;
import com.soltavex.prioritize.common.service.analysis.PackageAnalysis;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.common.service.analysis.repositories.VulRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

/**
 * The main component which invoked when the library is used from RVI.
 * Given set of {@link DependencyInfo} object arranges their information in {@link Multimap} and fetches the detected vulnerabilities from RVI.
 * The graphs of the application's source are being extracted via {@link EntryParser} and the dependencies analysis is performed.
 * Detected vulnerabilities are enriched according to the analysis results.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Component
public class PrioritizeService<N extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(PrioritizeService.class);
    private static final String SOURCE_FREE_MODULES = "<source-free modules>";

    private final InputConverter<N> inputConverter;
    private final VulInfoConverter<N> vulInfoConverter;

    private final Reachability<N> reachability;
    private final EntryParser<N> entryParser;
    private final VulRepository<N> vulRepository;

    private long parseEntryEdgesDurationMillis;

    @Autowired
    public PrioritizeService(InputConverter<N> inputConverter, VulInfoConverter<N> vulInfoConverter, Reachability<N> reachability, EntryParser<N> entryParser, VulRepository<N> vulRepository) {
        this.inputConverter = inputConverter;
        this.vulInfoConverter = vulInfoConverter;
        this.reachability = reachability;
        this.entryParser = entryParser;
        this.vulRepository = vulRepository;
        this.parseEntryEdgesDurationMillis = 0L;
    }

    /**
     * Prioritize given {@link PrioritizeRequest}.
     *
     * @param request The request for prioritize run
     * @return The prioritize result
     * @throws InvalidDependencyException when a dependency is invalid
     * @throws IOException when reading the sources fails
     */
    public PrioritizeResult prioritize(PrioritizeRequest request) throws InvalidDependencyException, IOException {
        Path srcRoot = request.getSrcRoot();
        PrioritizeRequest.Configuration configuration = request.getConfiguration();
        Collection<DependencyInfo> dependencyInfos = request.getDependencyInfos();

        Reachability<N>.AnalysisResults analysisResults = reachabilityAnalysis(srcRoot, configuration, dependencyInfos);
        Set<VulnerabilityAnalysisResult> vulAnalysisResults = collectVulAnalysisResults(analysisResults);

        return getPrioritizeResult(analysisResults, vulAnalysisResults);
    }

    private PrioritizeResult getPrioritizeResult(Reachability<N>.AnalysisResults analysisResults, Set<VulnerabilityAnalysisResult> vulAnalysisResults){
        return new PrioritizeResult(vulAnalysisResults, analysisResults.getScanMetrics());
    }

    /**
     * Main flow of prioritization, performs the main steps (See {@link Reachability} for full description).
     * Consists of the analysis itself, the mapping of the detected vulnerabilities and their enrichment.
     */
    private Reachability<N>.AnalysisResults reachabilityAnalysis(Path srcRoot, PrioritizeRequest.Configuration configuration, Collection<DependencyInfo> dependencyInfos) throws InvalidDependencyException, IOException {
        // Results from every module pass are merged into this one instance, which is returned even
        // when analysis stops early.
        Reachability<N>.AnalysisResults result = reachability.create();

        try {
            // Both collaborators must be configured before the first repository fetch and
            // analysis, as they are shared across calls to this component.
            init(configuration);

            // Parse and group dependencies into their modules
            Set<Dependency> dependencies = inputConverter.convertDeps(dependencyInfos);
            Map<Path, List<Dependency>> modulesMap = inputConverter.groupByModules(srcRoot, dependencies);
            Set<Path> modules = modulesMap.keySet();
            logger.info("{} modules detected: {}", modules.size(), modules);

            // Reachability is computed per module
            // In case there exists a module which doesn't provide any reachability sources, wait until the end, to process the repo as a whole

            List<Dependency> sourceFreeModuleDeps = new LinkedList<>();
            int analysisPasses = 0;
            for (Path module : modules) {
                if (analyzeModule(module, srcRoot, modulesMap.get(module), result, sourceFreeModuleDeps)) {
                    analysisPasses++;
                }
            }

            // Runs after all modules, once every source-free module has added its dependencies;
            // the combined list may contain duplicates when several modules declare the same
            // dependency.
            if (analyzeSourceFreeModules(srcRoot, sourceFreeModuleDeps, result)) {
                analysisPasses++;
            }

            // Only passes that actually ran are counted; modules skipped for having no
            // vulnerabilities or deferred are excluded, so with 3 modules, one skipped and one
            // deferred, the total is 2, including the combined pass.
            recordTimeoutFailure(result.getScanMetrics(), analysisPasses);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and whatever was merged before the interruption is
            // returned, so callers get partial results instead of an exception.
            Thread.currentThread().interrupt();
            logger.error("Reachability analysis was interrupted. Dependencies are not enriched.");
        }

        return result;
    }

    private boolean analyzeSourceFreeModules(Path srcRoot, List<Dependency> sourceFreeModuleDeps, Reachability<N>.AnalysisResults result)
            throws InvalidDependencyException, IOException, InterruptedException {
        if (sourceFreeModuleDeps.isEmpty()) {
            return false;
        }
        logger.info("Analyzing {} dependencies of source-free modules against the repository source set", sourceFreeModuleDeps.size());
        // Passing null disables deferral, so this pass always runs reachability even when the
        // whole repo has no sources.
        return analyzeModule(srcRoot, srcRoot, sourceFreeModuleDeps, result, null);
    }

    /**
     * Runs reachability analysis for a single module, unless the module has no sources of its own to provide reachability.
     *
     * @param module the module to analyze
     * @param srcRoot the root of the source tree to analyze
     * @param moduleDeps the dependencies declared by this module
     * @param result the aggregated analysis results, updated in place
     * @param sourceFreeModuleDeps when not null, source-free modules are deferred by collecting their dependencies
     *                             into this list and are analyzed later against the entire source tree;
     *                             when null, analysis does not defer anything
     * @return true when reachability analysis is run (even if it times out), false when it is skipped or deferred
     */
    private boolean analyzeModule(Path module, Path srcRoot, List<Dependency> moduleDeps, Reachability<N>.AnalysisResults result,
                                  List<Dependency> sourceFreeModuleDeps)
            throws InvalidDependencyException, IOException, InterruptedException {

        logger.info("Scanning module: {}", module);
        Multimap<Dependency, Vulnerability<N>> depToVuls = vulRepository.getDepToVuls(moduleDeps);
        logVulsFetched(depToVuls);

        // Modules with no known vulnerabilities are skipped before entry graphs are parsed, which
        // is the costly step.
        if (depToVuls.isEmpty()) {
            logger.info("No vulnerabilities detected, skipping reachability analysis");
            return false;
        }

        // Filter out the packages which are not vulnerable / has vulnerabilities but non reachable
        Collection<Dependency> reachablePackages = getReachablePackages(moduleDeps, depToVuls);
        Collection<Dependency> enrichedDeps = inputConverter.enrichDeps(reachablePackages);
        // Validation runs on the enriched set and may throw InvalidDependencyException, which ends
        // the whole run rather than only this module.
        inputConverter.validateDeps(enrichedDeps);
        logger.debug("Valid dependencies: {}", enrichedDeps.size());
        if (logger.isTraceEnabled()) {
            enrichedDeps.forEach(dep -> logger.trace("Valid coordinates: {}", dep.getCoordinates()));
        }

        Set<Graph<N>> entryGraphs = parseEntryGraphs(module, enrichedDeps);

        // A module without any sources of its own has nothing to contribute to reachability, so analysis is
        // deferred until the source tree of the whole repo is available.
        if (sourceFreeModuleDeps != null && isSourceFree(module, entryGraphs) && !module.equals(srcRoot)) {
            logger.info("Module {} has no reachability sources of its own, deferring its {} dependencies", module, moduleDeps.size());
            // The module's full dependency list is deferred, not only the enriched reachable
            // subset, because enrichment and filtering are redone against the whole source tree.
            sourceFreeModuleDeps.addAll(moduleDeps);
            return false;
        }

        // For each package we have a set of vulnerabilities that are found in this package
        // Analyze each vulnerability according to the package graph
        logger.info("Start reachability analysis");
        try {
            Reachability<N>.AnalysisResults analysisResult = reachability.analyze(depToVuls, enrichedDeps, entryGraphs);
            logger.info("End reachability analysis");

            // Enrich the result with the module specific metrics
            ScanMetrics scanMetrics = analysisResult.getScanMetrics();
            // This field holds the duration of the most recent parse, which is this module's
            // because parsing happens just before analysis within the same pass.
            scanMetrics.setParseEntryEdgesDurationMillis(parseEntryEdgesDurationMillis);
            scanMetrics.setVulsDetected(getVulsDetected(depToVuls));

            result.merge(analysisResult);
        } catch (AnalysisTimeoutException e) {
            // A timeout on one module doesn't stop the analysis of the remaining modules (see recordTimeoutFailure)
            logger.error("Reachability analysis reached timeout on module {}, continuing with the remaining modules: {}", module, e.getMessage());
            // The affected modules are reported at the aggregate level (ScanMetrics.timedOutModules)
            result.getScanMetrics().getTimedOutModules().add(sourceFreeModuleDeps == null ? SOURCE_FREE_MODULES : module.toString());
            // Without reachability analysis these vulnerabilities are recorded as unanalyzed
            result.getUnanalyzedVuls().addAll(depToVuls.values());
            result.getDepsToVuls().putAll(depToVuls);
        }

        // A timed-out pass still counts, so the pass total in the timeout failure message includes
        // it.
        return true;
    }

    private boolean isSourceFree(Path module, Set<Graph<N>> entryGraphs) throws IOException {
        // Both conditions are required: empty reversed edges alone do not make a module
        // source-free if the parser still reports sources under it.
        return entryGraphs.stream().allMatch(graph -> graph.getReversedEdges().isEmpty()) && !entryParser.hasSources(module);
    }

    /**
     * Records that the analysis timed out on at least one of the analysis passes, as failure type and message
     * of the scan metrics. The timed out modules are already tracked in {@link ScanMetrics#getTimedOutModules()}.
     */
    private void recordTimeoutFailure(ScanMetrics scanMetrics, int moduleCount) {
        Set<String> timedOutModules = scanMetrics.getTimedOutModules();
        // With no timeouts the failure fields are left untouched.
        if (timedOutModules.isEmpty()) {
            return;
        }
        scanMetrics.setFailureType(AnalysisTimeoutException.class.getSimpleName());
        // For example, 1 timed-out module out of 4 passes yields "timed out on 1 of 4 analysis
        // passes".
        scanMetrics.setFailureMessage("Reachability analysis timed out on " + timedOutModules.size() +
                " of " + moduleCount + " analysis passes; see timedOutModules");
    }

    /**
     * Returns the packages selected by {@link PackageAnalysis} for reachability analysis.
     */
    protected Collection<Dependency> getReachablePackages(Collection<Dependency> dependencies, Multimap<Dependency, Vulnerability<N>> depsToVuls){
        return new PackageAnalysis<>(depsToVuls, dependencies).getReachablePackages();
    }

    /**
     * Configure reachability and vulnerability repository as per given {@link PrioritizeRequest.Configuration} received via the request.
     */
    private void init(PrioritizeRequest.Configuration configuration) {
        reachability.configure(configuration);
        vulRepository.configure(configuration);
    }

    /**
     * Describes each vulnerability fetched by {@link VulRepository} together with the hash of its dependency.
     */
    private Set<String> getVulsDetected(Multimap<Dependency, Vulnerability<N>> depToVuls) {
        // Collected into a set, so identical name and hash pairs appear once.
        return depToVuls.entries().stream()
                .map(PrioritizeService::getVulDep)
                .collect(Collectors.toSet());
    }

    private static <N extends Node> String getVulDep(Map.Entry<Dependency, Vulnerability<N>> entry) {
        String vulName = entry.getValue().getName();
        String depHash = entry.getKey().getHash();
        // For example, a vulnerability named V1 on a dependency with hash abc gives "V1: abc".
        return vulName + ": " + depHash;
    }

    private void logVulsFetched(Multimap<Dependency, Vulnerability<N>> depToVuls) {
        logger.debug("Vulnerabilities fetched from RVI: {} vulnerabilities across {} dependencies", depToVuls.size(), depToVuls.keySet().size());
        // The Gson serialization of each vulnerability is done only when trace logging is enabled,
        // to avoid its cost otherwise.
        if (!logger.isTraceEnabled()) {
            return;
        }
        // HTML escaping is disabled so characters like angle brackets and quotes appear as-is in
        // the trace output.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        depToVuls.forEach((dep, vul) -> logger.trace("Vulnerability fetched from RVI for {}: {}", dep.getCoordinates(), gson.toJson(vul)));
    }

    /**
     * Use the configured parser to generate a set of graphs that contain the application entry edges for reachability analysis
     * And records how long the parsing took.
     */
    private Set<Graph<N>> parseEntryGraphs(Path srcRoot, Collection<Dependency> dependencies) throws IOException, InterruptedException {
        logger.info("Start parsing entry graphs");
        Stopwatch timer = Stopwatch.createStarted();
        Set<Graph<N>> graphs = entryParser.parseEntryGraphs(srcRoot, dependencies);
        // Overwritten on each call; the instance keeps only the latest duration, so concurrent
        // calls on this shared component would mix values.
        parseEntryEdgesDurationMillis = timer.elapsed().toMillis();
        logger.info("End parsing entry graphs");
        return graphs;
    }

    /**
     * Receive final vulnerability analysis {@link Reachability.AnalysisResults results}
     * And produces analysis result objects for RVI.
     */
    public Set<VulnerabilityAnalysisResult> collectVulAnalysisResults(Reachability<N>.AnalysisResults analysisResults) {
        Set<VulnerabilityAnalysisResult> result = new HashSet<>();
        // One analysis result is produced per dependency, grouping all its vulnerabilities.
        analysisResults.getDepsToVuls().asMap().forEach((dep, vuls) -> {
            VulnerabilityAnalysisResult vulAnalysisResult = vulInfoConverter.convertVuls(vuls, dep, analysisResults);
            result.add(vulAnalysisResult);
        });

        return result;
    }

}
