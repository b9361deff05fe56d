/*
 * Finds which source nodes reach which targets in one merged graph and records a path for each
 * pair. init merges and resolves the graph, applies the optional modifier and builds a reversed
 * view with one Dijkstra search per thread; it must run before getReaching, and release drops that
 * state. With stopOnFirstReaching and a value-based matcher, one forward traversal from all
 * sources serves every target; otherwise each target gets its own backward traversal on a thread
 * pool, with paths from Dijkstra.
 */
package com.soltavex.analysis.reachability;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.JgraphtReversedGraphAdapter;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.prioritize.common.exception.AnalysisTimeoutException;
import com.soltavex.prioritize.common.utils.InputUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachingCollector<T extends Node> extends ReachabilityAnalyser<T> {

    private final Logger logger = LoggerFactory.getLogger(ReachingCollector.class);

    private Graph<T, DefaultEdge> reverseGraph;

    private NodeMatcher<T> nodeMatcher;

    private com.soltavex.analysis.reachability.graph.Graph<T> analysisGraph;

    /**
     * One DijkstraShortestPath per worker thread, because getSingleTargetResult runs concurrently
     * on pool threads and each thread lazily creates its own instance over reverseGraph.
     */
    private ThreadLocal<DijkstraShortestPath<T, DefaultEdge>> dijkstraCache;

    @Override
    public void init(Collection<com.soltavex.analysis.reachability.graph.Graph<T>> graphs, Collection<T> targets) {
        logger.debug("Using default node matcher for source nodes");
        init(graphs, targets, new DefaultNodeMatcher());
    }

    @Override
    public void init(Collection<com.soltavex.analysis.reachability.graph.Graph<T>> graphs, Collection<T> targets, NodeMatcher<T> nodeMatcher) {
        logger.info("Merging graphs");
        var merged = newMergedGraph();
        // Each graph goes through mergeIn, so reflection runs and unready graphs are loaded or
        // skipped; unknown nodes are resolved once, after all graphs are in.
        graphs.forEach(graph -> mergeIn(merged, graph));

        init(merged, targets, nodeMatcher);
    }

    @Override
    public void init(com.soltavex.analysis.reachability.graph.Graph<T> mergedGraph, Collection<T> targets, NodeMatcher<T> nodeMatcher) {
        // Unknown nodes are resolved before the modifier runs and before the reversed view and
        // searches are built, so both see the added edges.
        this.nodeMatcher = nodeMatcher;

        // Matching external nodes with main nodes
        graphMerger.resolveUnknownNodes(mergedGraph, nodeMatcher);

        logger.info("Post-merge graph modifier");
        postMergeGraphModifier(mergedGraph);

        analysisGraph = mergedGraph;
        reverseGraph = new JgraphtReversedGraphAdapter<>(this.analysisGraph);
        dijkstraCache = ThreadLocal.withInitial(() -> new DijkstraShortestPath<>(reverseGraph));

        logger.info("Initialized reachability analysis");
    }

    @Override
    public void release() {
        // Drops the graph and searches; init must be called again before another query.
        analysisGraph = null;
        reverseGraph = null;
        dijkstraCache = null;
    }

    @Override
    public com.soltavex.analysis.reachability.graph.Graph<T> getAnalysisGraph() {
        return analysisGraph;
    }

    private void postMergeGraphModifier(com.soltavex.analysis.reachability.graph.Graph<T> graph) {
        if (graphModifier != null) {
            graphModifier.dependencyInjection(graph);
        }
    }

    /**
     * Breadth-first walk backwards along incoming edges from the target, collecting every visited
     * node that matches a source, the target included; matches are still expanded, and queued
     * stops cycles from looping. With edges A->B, B->T, C->T and sources {A, C}, the result is {C,
     * A}, or just {C} with stopOnFirstReaching, as C is one hop away. A target absent from the
     * graph gives an empty set.
     */
    private Set<T> getReachingSources(com.soltavex.analysis.reachability.graph.Graph<T> graph, T target, Set<T> sources) {
        var reaching = new HashSet<T>();
        // Get all of the reaching nodes that are sources

        var queued = new HashSet<T>();
        if (graph.contains(target)) {
            Queue<T> workingList = new LinkedList<>(Collections.singleton(target));
            queued.add(target);
            while (!workingList.isEmpty()) {
                var current = workingList.poll();
                if (isMatchingAny(sources, current)) {
                    reaching.add(current);

                    if (stopOnFirstReaching) {
                        return reaching;
                    }
                }
                var neighbors = graph.getIncomingNeighbors(current);
                for (var neighbor : neighbors) {
                    // Only add the neighbor if it hasn't been added before
                    if (!queued.contains(neighbor)) {
                        workingList.add(neighbor);
                        queued.add(neighbor);
                    }
                }
            }
        }

        return reaching;
    }

    @Override
    public ReachabilityResult<T> getReaching(Set<T> sources, Set<T> targets) throws InterruptedException {
        logger.info("Get reaching for {} sources, {} targets", sources.size(), targets.size());

        var result = new ReachabilityResult<T>();

        if (sources.isEmpty() || targets.isEmpty()) {
            logger.info("No sources or no targets, skipping traversal");
            return result;
        }

        // One forward traversal shared by all targets replaces the per-target searches; each
        // reachable target then gets a single source and path.
        if (stopOnFirstReaching && nodeMatcher.matchesByValue()) {
            return getFirstReaching(sources, targets);
        }

        final int numThreads = Runtime.getRuntime().availableProcessors();

        var executor = Executors.newFixedThreadPool(numThreads);

        List<Future<ReachabilityResult<T>>> futures = new ArrayList<>(targets.size());
        for (var target: targets) {
            final var future = executor.submit(() -> this.getSingleTargetResult(sources, target));
            futures.add(future);
        }

        // shutdown accepts no new tasks but lets queued ones run; if they don't all finish within
        // the configured minutes, running tasks are interrupted and no partial result is returned.
        executor.shutdown();
        int timeoutMinutes = InputUtils.traversalTimeoutMinutes();
        boolean terminated = executor.awaitTermination(timeoutMinutes, TimeUnit.MINUTES);
        if (!terminated) {
            executor.shutdownNow();
            throw new AnalysisTimeoutException("getReaching: traversal of "
                + targets.size() + " targets did not finish within "
                + timeoutMinutes + " minutes");
        }

        // All tasks have finished here, so get does not block; an exception thrown inside a task
        // arrives as ExecutionException and is rethrown unchecked.
        try {
            for (var future: futures) {
                result.merge(future.get());
            }
        } catch (ExecutionException e) {
            throw new RuntimeException("Error during reachability analysis", e);
        }

        return result;
    }

    /**
     * Unreachable targets are left out; for the rest, the source is the first element of the
     * reconstructed path, the source whose traversal claimed the target first.
     */
    private ReachabilityResult<T> getFirstReaching(Set<T> sources, Set<T> targets) {
        final var result = new ReachabilityResult<T>();

        final var predecessors = getPredecessors(sources);

        for (var target: targets) {
            if (!predecessors.containsKey(target)) {
                // Target not reachable
                continue;
            }

            final var path = pathToSource(predecessors, target);
            final var source = path.get(0);
            result.addSourceTarget(source, target);
            result.addPath(source, target, path);
        }

        return result;
    }

    /**
     * Traverses once from all of the source nodes, and returns a map of predecessors
     * @param sources the source nodes, matched against the graph nodes
     * @return a map of predecessors for each node (source node maps to itself)
     */
    private Map<T, T> getPredecessors(Set<T> sources) {
        final var outgoingEdges = getOutgoingEdges();
        var predecessors = new HashMap<T, T>();  // maps successor to predecessor
        var workingList = new LinkedList<T>();
        // Sources map to themselves, the marker pathToSource stops at, and all start in the queue
        // together, so each node is claimed by a source nearest in hops, ties settled by queue
        // order.
        for (var sourceNode: getSourceNodes(sources)) {
            predecessors.put(sourceNode, sourceNode);
            workingList.add(sourceNode);
        }

        logger.info("Traversing from {} source nodes", workingList.size());

        while (!workingList.isEmpty()) {
            var current = workingList.poll();
            for (var neighbour: outgoingEdges.get(current)) {
                // putIfAbsent returns null only for an unseen node, so each node is queued once
                // and keeps its first predecessor. With sources S1, S2 and edges S1->S2->T, S2
                // stays a source and T's path is [S2, T].
                if (predecessors.putIfAbsent(neighbour, current) == null) {
                    workingList.add(neighbour);
                }
            }
        }

        return predecessors;
    }

    /**
     * Sorting by value needs getValue to be comparable; toList keeps the sorted order even though
     * filtering runs in parallel.
     */
    private List<T> getSourceNodes(Set<T> sources) {
        /*
         * Use a parallel stream to speed up the process.
         */
        return analysisGraph.getNodes()
                .parallelStream()
                .filter(node -> isMatchingAny(sources, node))
                // Sort for a deterministic traversal order
                .sorted(Comparator.comparing(Node::getValue))
                .toList();
    }

    private Multimap<T, T> getOutgoingEdges() {
        final var result = ArrayListMultimap.<T, T>create();
        analysisGraph.getEdgesStream().forEach(edge -> result.put(edge.getSource(), edge.getTarget()));
        return result;
    }

    /**
     * Find the path to the source for a given end
     * @param predecessors a map that maps a successor node to a predecessor node
     * @param target the target to get a path for
     * @return the path from source to target
     */
    private List<T> pathToSource(Map<T, T> predecessors, T target) {
        // Use linked list to add to the front
        LinkedList<T> path = new LinkedList<>();
        // Follows predecessors from the target until a node maps to itself, which is a source,
        // prepending each so the list runs source first; callers pass only targets present in the
        // map.
        T current = target;
        while (true) {
            path.addFirst(current);
            var predecessor = predecessors.get(current);
            if (predecessor.equals(current)) {
                break;
            } else {
                current = predecessor;
            }
        }
        return path;
    }

    /**
     * Runs on a pool thread: the backward walk picks the reaching sources, then the thread's own
     * Dijkstra over the reversed view gives a shortest path from target to each source, flipped to
     * run source to target.
     */
    private ReachabilityResult<T> getSingleTargetResult(Set<T> sources, T target) {
        var targetResult = new ReachabilityResult<T>();

        Set<T> reachingSources = getReachingSources(analysisGraph, target, sources);
        var dijkstraShortestPath = dijkstraCache.get();
        for (var reachingSource: reachingSources) {
            var path = dijkstraShortestPath.getPath(target, reachingSource);
            targetResult.addSourceTarget(reachingSource, target);
            targetResult.addPath(reachingSource, target, reversePath(path));
        }

        return targetResult;
    }

    /**
     * Linear scan over all sources for each node checked; the graph node is passed to the matcher
     * first.
     */
    private boolean isMatchingAny(Collection<T> sources, T node) {
        return sources.stream().anyMatch(source -> nodeMatcher.isMatch(node, source));
    }

    private List<T> reversePath(GraphPath<T, DefaultEdge> path) {
        // Need to reverse the path order so it goes from source to target
        var pathCopy = new ArrayList<T>(path.getVertexList());
        Collections.reverse(pathCopy);
        return pathCopy;
    }
}
