/*
 * Runs a reachability search from entry graphs to vulnerable code elements over a merged call
 * graph and records the paths found as traces. analyze receives dependency graphs through the
 * repository's callback and merges each one into a single graph, noting vulnerabilities whose
 * elements that graph lacks; it then merges the entry graphs. Every vulnerability element becomes
 * a target. A vulnerability with missing or no elements also targets every node of the affected
 * dependency graph that the subclass's isInternal accepts. The analyser is initialised with the
 * merged graph and targets, then queried from the entry graphs' edge sources, and it is released
 * in a finally block. Traces are stored per vulnerability alongside scan metrics.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.soltavex.analysis.reachability.ReachabilityAnalyser;
import com.soltavex.analysis.reachability.ReachabilityResult;
import com.soltavex.analysis.reachability.ReachingCollector;
import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Data
public abstract class Reachability<N extends Node> {
  private static final Logger logger = LoggerFactory.getLogger(Reachability.class);

  private static final String CROSS_LANGUAGE = "CrossLanguage.CrossLanguage";
  private static final String CLEARED_DLL = "Cleared.Cleared";

  private static final int MAX_TRACES_PER_VUL = 10;

  protected GraphRepository<N> graphRepository;
  protected NodeMatcher<N> nodeMatcher = new DefaultNodeMatcher<>();
  /**
   * The default matches nothing, so addUnknownEdges adds no edges unless this predicate is
   * replaced.
   */
  protected Predicate<N> unknownNodePredicate = (node) -> false;
  protected ReachabilityAnalyser<N> reachAnalysis = new ReachingCollector<>();


  public AnalysisResults analyze(Multimap<Dependency, Vulnerability<N>> depToVuls,
      Collection<Dependency> dependencies, Collection<Graph<N>> entryGraphs)
      throws InterruptedException, InvalidDependencyException {

    AnalysisResults results = create();

    try {
      addUnknownEdges(entryGraphs);
      Graph<N> merged = reachAnalysis.newMergedGraph();
      Map<Vulnerability<N>, Collection<N>> badElementVulsMap = mergeDependencyGraphs(merged, depToVuls, dependencies);

      logger.info("Adding source code entries graph");
      entryGraphs.forEach(entryGraph -> reachAnalysis.mergeIn(merged, entryGraph));

      // The timer starts only after all graphs are merged, so the analysis duration excludes
      // fetching and merging; graph-building time comes from the repository instead.
      Stopwatch timer = Stopwatch.createStarted();
      logger.info("Running reachability analysis");

      Multimap<N, Vulnerability<N>> targetToVuls = getTargetToVuls(depToVuls, badElementVulsMap);
      Set<N> targets = targetToVuls.keySet();

      reachAnalysis.setStopOnFirstReaching(true);
      reachAnalysis.init(merged, targets, nodeMatcher);

      Set<N> sources = getReachabilitySources(entryGraphs);
      ReachabilityResult<N> reachabilityResult = reachAnalysis.getReaching(sources, targets);

      logger.info("Building analysis results");
      collectTraces(results, reachabilityResult, targetToVuls);
      results.setDepsToVuls(depToVuls);
      results.setScanMetrics(scanMetrics(timer, badElementVulsMap.keySet(), depToVuls));
    } finally {
      // This runs whether the analysis finishes or throws, InterruptedException included, so
      // release is reached on every path.
      reachAnalysis.release();
    }
    return results;
  }

  private Map<Vulnerability<N>, Collection<N>> mergeDependencyGraphs(Graph<N> merged,
                                                                     Multimap<Dependency, Vulnerability<N>> depToVuls, Collection<Dependency> dependencies)
      throws InvalidDependencyException {
    logger.info("Fetching and merging dependency graphs");

    Map<Vulnerability<N>, Collection<N>> badElementVulsMap = new HashMap<>();
    // Bad elements are collected before each graph is merged, checking only the vulnerabilities
    // listed for that dependency against that dependency's own graph.
    graphRepository.consumeGraphs(dependencies, (dependency, graph) -> {
      collectBadElementVuls(badElementVulsMap, depToVuls.get(dependency), graph);
      reachAnalysis.mergeIn(merged, graph);
    });

    warnOnUnsearchedVulDeps(depToVuls, dependencies);

    logger.debug("Found {} vulnerabilities with unresolved elements", badElementVulsMap.size());
    return badElementVulsMap;
  }

  private void warnOnUnsearchedVulDeps(Multimap<Dependency, Vulnerability<N>> depToVuls, Collection<Dependency> dependencies) {
    Set<Dependency> unsearched = new HashSet<>(depToVuls.keySet());
    unsearched.removeAll(new HashSet<>(dependencies));
    if (!unsearched.isEmpty()) {
      logger.warn("{} vulnerable dependencies are not in the analyzed set and were not searched: {}",
          unsearched.size(), unsearched.stream().map(Dependency::getCoordinates).toList());
    }
  }

  /**
   * For every reversed edge whose target the predicate flags, this asks the same graph to add an
   * unknown-node edge between that edge's source and target, before the graph is merged and
   * scanned for sources.
   */
  private void addUnknownEdges(Collection<Graph<N>> entryGraphs) {
    for (Graph<N> graph : entryGraphs) {
      Set<Edge<N>> reversedEdges = graph.getReversedEdges();
      for (Edge<N> edge : reversedEdges) {
        if (unknownNodePredicate.test(edge.getTarget())) {
          graph.addEdgeToUnknownNode(edge.getSource(), edge.getTarget());
        }
      }
    }
  }

  /**
   * Each source that reaches a target yields one path, recorded once for each vulnerability at
   * that target. For example, a target reached from 3 sources and shared by 2 vulnerabilities
   * gives 6 addTrace calls, 3 per vulnerability, each subject to the cap of ten.
   */
  private void collectTraces(AnalysisResults results, ReachabilityResult<N> reachabilityResult,
      Multimap<N, Vulnerability<N>> targetToVuls) {
    for (N target : targetToVuls.keySet()) {
      Set<N> reachingSources = reachabilityResult.getReachingSources(target);
      Collection<Vulnerability<N>> targetVuls = targetToVuls.get(target);
      for (N source : reachingSources) {
        List<N> path = reachabilityResult.pathBetween(source, target);
        for (Vulnerability<N> targetVul : targetVuls) {
          results.addTrace(targetVul, new Trace<>(path));
        }
      }
    }
  }

  private ScanMetrics scanMetrics(Stopwatch timer, Set<Vulnerability<N>> badElementVulnerabilities,
      Multimap<Dependency, Vulnerability<N>> depToVuls) {
    // This measures from the start of target computation, covering analyser init, the search and
    // trace collection.
    long analysisDurationMillis = timer.elapsed().toMillis();
    long buildDepGraphsDurationMillis = graphRepository.getBuildDepGraphsDurationMillis();

    DotGraphRepository<N> dotFileRepository = graphRepository.getDotFileRepository();
    ScanMetrics scanMetrics = new ScanMetrics(analysisDurationMillis, buildDepGraphsDurationMillis, dotFileRepository.getLocalCacheHits(),
        dotFileRepository.getGlobalCacheHits(), dotFileRepository.getGlobalCacheMisses(),
        getBadElementVuls(badElementVulnerabilities, depToVuls));
    scanMetrics.setFailedGraphLoads(new HashSet<>(dotFileRepository.getFailedGraphLoads()));
    return scanMetrics;
  }

  /**
   * Reports each unresolved vulnerability by name, with the hashes of the dependencies that list
   * it. Vulnerabilities sharing a name end up under one key, and the last one written wins.
   */
  private Map<String, Set<String>> getBadElementVuls(Set<Vulnerability<N>> vuls,
                                                     Multimap<Dependency, Vulnerability<N>> depToVuls) {
    Map<String, Set<String>> result = new HashMap<>();
    ArrayListMultimap<Vulnerability<N>, Dependency> vulToDep = Multimaps.invertFrom(depToVuls, ArrayListMultimap.create());
    for (Vulnerability<N> vul : vuls) {
      List<Dependency> deps = vulToDep.get(vul);
      Set<String> hashes = deps.stream().map(Dependency::getHash).collect(Collectors.toSet());
      result.put(vul.getName(), hashes);
    }
    return result;
  }

  // Vulnerabilities whose elements can't be resolved in the dependency graph target all its internal nodes instead
  private void collectBadElementVuls(Map<Vulnerability<N>, Collection<N>> badElementVulsMap,
      Collection<Vulnerability<N>> vuls, Graph<N> depGraph) {
    // This is built at most once per dependency graph, and only when some vulnerability of that
    // dependency needs it.
    Set<N> internalNodes = null;
    for (Vulnerability<N> vul : vuls) {
      if (hasBadElement(depGraph, vul)) {
        if (internalNodes == null) {
          internalNodes = getInternalNodes(depGraph);
        }
        // A vulnerability seen in several dependency graphs gets a new set with the internal nodes
        // of all of them.
        badElementVulsMap.merge(vul, internalNodes, (earlier, later) -> {
          // The stored set can be shared by every unresolved vulnerability from the same graph, so
          // a copy is filled rather than adding into earlier.
          Set<N> all = new HashSet<>(earlier);
          all.addAll(later);
          return all;
        });
      }
    }
  }

  private boolean hasBadElement(Graph<N> depGraph, Vulnerability<N> vul) {
    Set<N> elements = vul.getElements();
    // A vulnerability with no elements has nothing to locate, so it counts as unresolved and falls
    // back to internal nodes.
    if (elements.isEmpty()) {
      return true;
    }
    return elements.stream().anyMatch(element -> isBadElement(depGraph, element));
  }

  /**
   * An element counts as bad only if it is absent from this dependency's graph and its value is
   * neither of the two ignored constants.
   */
  private boolean isBadElement(Graph<N> depGraph, N element) {
    return !ignoreBadElement(element) && !depGraph.contains(element);
  }

  private boolean ignoreBadElement(N element) {
    String elementValue = element.getValue();
    return CROSS_LANGUAGE.equals(elementValue) || CLEARED_DLL.equals(elementValue);
  }

  private Set<N> getInternalNodes(Graph<N> depGraph) {
    return depGraph.getNodes().stream().filter(this::isInternal).collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * Every element of every vulnerability becomes a target, including for unresolved
   * vulnerabilities, and the fallback nodes are added on top. HashMultimap drops repeated
   * node-vulnerability pairs.
   */
  private Multimap<N, Vulnerability<N>> getTargetToVuls(Multimap<Dependency, Vulnerability<N>> depToVuls,
      Map<Vulnerability<N>, Collection<N>> badElementVulsMap) {
    Multimap<N, Vulnerability<N>> result = HashMultimap.create();
    Collection<Vulnerability<N>> vuls = depToVuls.values();
    for (Vulnerability<N> vul : vuls) {
      Set<N> elements = vul.getElements();
      for (N element : elements) {
        result.put(element, vul);
      }
    }
    badElementVulsMap.forEach((vul, depNodes) -> {
      for (N depNode : depNodes) {
        result.put(depNode, vul);
      }
    });
    return result;
  }

  protected abstract boolean isInternal(N node);

  /**
   * Sources are the source ends of each entry graph's reversed edges, gathered into one set so
   * that nodes shared by several graphs collapse into one.
   */
  private Set<N> getReachabilitySources(Collection<Graph<N>> entryGraphs) {
    Set<N> result = new HashSet<>();
    for (Graph<N> graph : entryGraphs) {
      Set<Edge<N>> reversedEdges = graph.getReversedEdges();
      Set<N> sourceNodes = getSourceNodes(reversedEdges);
      result.addAll(sourceNodes);
    }

    logger.info("Found {} reachability sources", result.size());
    return result;
  }

  private Set<N> getSourceNodes(Set<Edge<N>> edges) {
    return edges.stream().map(Edge::getSource).collect(Collectors.toSet());
  }

  public abstract void configure(PrioritizeRequest.Configuration requestConfiguration);

  /**
   * This is an inner, non-static class bound to a Reachability instance, which is why instances
   * come from create().
   */
  @Data
  public class AnalysisResults {
    private Multimap<Vulnerability<N>, Trace<N>> vulToTraces = ArrayListMultimap.create();
    private Multimap<Dependency, Vulnerability<N>> depsToVuls = ArrayListMultimap.create();
    private ScanMetrics scanMetrics = new ScanMetrics();
    private Set<Vulnerability<N>> unanalyzedVuls = new HashSet<>();

    public void addTrace(Vulnerability<N> vul, Trace<N> trace) {
      // The count is checked before adding, so at most MAX_TRACES_PER_VUL traces are kept per
      // vulnerability and later ones are dropped without notice.
      if (vulToTraces.get(vul).size() < MAX_TRACES_PER_VUL) {
        vulToTraces.put(vul, trace);
      }
    }

    public void merge(AnalysisResults analysisResults) {
      // Traces go through addTrace so that the per-vulnerability cap still holds in the combined
      // result, with this instance's traces kept first.
      analysisResults.getVulToTraces().forEach(this::addTrace);
      depsToVuls.putAll(analysisResults.getDepsToVuls());
      scanMetrics.merge(analysisResults.getScanMetrics());
      unanalyzedVuls.addAll(analysisResults.getUnanalyzedVuls());
    }
  }

  public AnalysisResults create() {
    return new AnalysisResults();
  }
}
