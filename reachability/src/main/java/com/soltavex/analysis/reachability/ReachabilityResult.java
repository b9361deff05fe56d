/*
 * Collects reachability findings in two maps: target to the set of sources that reach it, and
 * source to target to one path. merge folds another result into this one.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sources that reach each target, and one path (source first) per source and target.
 */
public class ReachabilityResult<T extends Node> {

    /**
     * Keyed by target, so getReachingSources is one lookup; the set makes a repeated source count
     * once.
     */
    private final Map<T, Set<T>> targetToSources = new HashMap<>();
    private final Map<T, Map<T, List<T>>> paths = new HashMap<>();

    public void addSourceTarget(T source, T target) {
        targetToSources.computeIfAbsent(target, t -> new HashSet<>()).add(source);
    }

    /**
     * A second path for the same source and target replaces the first, so in merge the other
     * result's paths win.
     */
    public void addPath(T source, T target, List<T> path) {
        paths.computeIfAbsent(source, s -> new HashMap<>()).put(target, path);
    }

    public void merge(ReachabilityResult<T> other) {
        other.targetToSources.forEach((target, sources) -> sources.forEach(source -> addSourceTarget(source, target)));
        other.paths.forEach((source, targetPaths) -> targetPaths.forEach((target, path) -> addPath(source, target, path)));
    }

    /**
     * Empty for a target that nothing reaches.
     */
    public Set<T> getReachingSources(T target) {
        return targetToSources.getOrDefault(target, Set.of());
    }

    public List<T> pathBetween(T source, T target) {
        // Null when no path was recorded for that source and target.
        return paths.getOrDefault(source, Map.of()).get(target);
    }
}
