/*
 * Builds a directed graph of dependencies from each dependency's children, then finds the packages
 * that lie on a path from a direct dependency to a dependency carrying a known vulnerability. The
 * constructor builds the graph once. For each vulnerability in the map, getReachablePackages walks
 * forward from the direct dependencies, walks backward over a reversed copy from the dependencies
 * that carry that vulnerability, and keeps the overlap. Direct dependencies are added to the
 * answer whenever at least one vulnerability is present.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.GraphIterator;

public class PackageAnalysis<T extends Node> {
  private final Collection<Dependency> dependencies;
  Multimap<Dependency, Vulnerability<T>> depToVuls;
  private final DefaultDirectedGraph<Dependency, DefaultEdge> depGraph;

  public PackageAnalysis(Multimap<Dependency, Vulnerability<T>> depToVuls, Collection<Dependency> dependencies) {
    this.depToVuls = depToVuls;
    this.dependencies = dependencies;
    this.depGraph = buildDepGraph(dependencies);
  }

  DefaultDirectedGraph<Dependency, DefaultEdge> getDepGraph() {
    return depGraph;
  }

  /**
   * This is a union over all values of depToVuls, so a vulnerability listed under several
   * dependencies is processed once per listing. An empty map gives an empty set, not the direct
   * dependencies.
   */
  public Set<Dependency> getReachablePackages() {
    Set<Dependency> result = new HashSet<>();
    for (Vulnerability<T> vul : depToVuls.values()) {
      result.addAll(getReachablePackages(vul));
    }
    return result;
  }

  /**
   * Example: direct A has child B, B has child C, direct D has no children, and C carries the
   * vulnerability. Forward from {A, D} gives {A, B, C, D}, and backward from {C} gives {C, B, A}.
   * The intersection is {A, B, C}, and adding the direct dependencies yields {A, B, C, D}.
   */
  private Set<Dependency> getReachablePackages(Vulnerability<T> vulnerability) {
    Set<Dependency> reachablePackages = new HashSet<>();
    // Every dependency reachable by following child edges from the direct dependencies; this is
    // recomputed for each vulnerability.
    Set<Dependency> reachableFromDirectDeps = getReachableDeps(depGraph, getDirectDeps());
    DefaultDirectedGraph<Dependency, DefaultEdge> reversedGraph = getReversedGraph(depGraph);
    Set<Dependency> vulDep = getVulDep(depGraph, vulnerability);
    Set<Dependency> reachableDeps = getReachableDeps(reversedGraph, vulDep);
    reachablePackages.addAll(Sets.intersection(reachableFromDirectDeps, reachableDeps));
    // This is added after the intersection so that a direct dependency with no path to the
    // vulnerability is still reported.
    reachablePackages.addAll(getDirectDeps());
    return reachablePackages;
  }

  private Set<Dependency> getDirectDeps() {
    return dependencies.stream().filter(Dependency::isDirect).collect(Collectors.toSet());
  }
  
  public DefaultDirectedGraph<Dependency, DefaultEdge> getReversedGraph(DefaultDirectedGraph<Dependency, DefaultEdge> graph) {
    DefaultDirectedGraph<Dependency, DefaultEdge> reversedGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
    Graphs.addGraphReversed(reversedGraph, graph);
    return reversedGraph;
  }

  private Set<Dependency> getVulDep(DefaultDirectedGraph<Dependency, DefaultEdge> depGraph,
                                    Vulnerability<T> vulnerability) {
    Set<Dependency> result = new HashSet<>();
    // Starting from the whole constructor collection reaches every vertex, since each vertex was
    // either in that collection or added as a descendant of one. The iterator returns each vertex
    // once.
    GraphIterator<Dependency, DefaultEdge> iterator = new DepthFirstIterator<>(depGraph, dependencies);
    while (iterator.hasNext()) {
      Dependency dependency = iterator.next();
      if (isVulDep(dependency, vulnerability)) {
        result.add(dependency);
      }
    }
    return result;
  }

  public boolean isVulDep(Dependency dependency, Vulnerability<T> libVulnerability) {
    return depToVuls.containsEntry(dependency, libVulnerability);
  }

  private DefaultDirectedGraph<Dependency, DefaultEdge> buildDepGraph(Collection<Dependency> dependencies) {
    DefaultDirectedGraph<Dependency, DefaultEdge> result = new DefaultDirectedGraph<>(DefaultEdge.class);
    for (Dependency dependency : dependencies) {
      if (!result.containsVertex(dependency)) {
        result.addVertex(dependency);
        buildDepSubGraph(result, dependency);
      }
    }
    return result;
  }

  /**
   * This is an iterative depth-first walk with an explicit stack. A vertex is pushed only when it
   * is first added, so cycles and shared children are expanded once.
   */
  private void buildDepSubGraph(DefaultDirectedGraph<Dependency, DefaultEdge> depSubGraph, Dependency root) {
    Deque<Dependency> worklist = new ArrayDeque<>();
    worklist.push(root);
    while (!worklist.isEmpty()) {
      Dependency dependency = worklist.pop();
      List<Dependency> children = dependency.getChildren();
      for (Dependency child : children) {
        if (!depSubGraph.containsVertex(child)) {
          depSubGraph.addVertex(child);
          worklist.push(child);
        }
        // This runs even when the child was already present, so a second parent still gets its
        // edge. DefaultDirectedGraph does not allow multiple edges, so a repeated pair adds
        // nothing.
        depSubGraph.addEdge(dependency, child);
      }
    }
  }


  public Set<Dependency> getReachableDeps(DefaultDirectedGraph<Dependency, DefaultEdge> depGraph, Collection<Dependency> dependencies) {
    Set<Dependency> result = new HashSet<>();
    // The result includes the start vertices themselves, and each start vertex must already be a
    // vertex of the given graph.
    GraphIterator<Dependency, DefaultEdge> iterator = new DepthFirstIterator<>(depGraph, dependencies);
    while (iterator.hasNext()) {
      Dependency dependency = iterator.next();
      result.add(dependency);
    }
    return result;
  }
}
