package com.soltavex.prioritize.common.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metrics of one analysis pass, or of a whole run once the passes are merged.
 */
@Data
@NoArgsConstructor
public class ScanMetrics {

    private long analysisDurationMillis;
    private long buildDepGraphsDurationMillis;
    private long parseEntryEdgesDurationMillis;
    private int localCacheHits;
    private int globalCacheHits;
    private int globalCacheMisses;
    /**
     * Collections start empty so that a no-arg instance can serve as the target of merge.
     */
    private Map<String, Set<String>> badElementVuls = new HashMap<>();
    private Set<String> failedGraphLoads = new HashSet<>();
    private Set<String> vulsDetected = new HashSet<>();
    private Set<String> timedOutModules = new HashSet<>();
    private String failureType;
    private String failureMessage;

    public ScanMetrics(long analysisDurationMillis, long buildDepGraphsDurationMillis, int localCacheHits,
                       int globalCacheHits, int globalCacheMisses, Map<String, Set<String>> badElementVuls) {
        this.analysisDurationMillis = analysisDurationMillis;
        this.buildDepGraphsDurationMillis = buildDepGraphsDurationMillis;
        this.localCacheHits = localCacheHits;
        this.globalCacheHits = globalCacheHits;
        this.globalCacheMisses = globalCacheMisses;
        // The map is kept as given, so a later merge into this instance writes into the caller's
        // map.
        this.badElementVuls = badElementVuls;
    }

    /**
     * Durations add up. The cache counters and failed graph loads come from the shared graph
     * repository, which counts over the whole run, so the larger count is kept rather than a sum.
     */
    public void merge(ScanMetrics other) {
        // failureType and failureMessage are not merged; they are set on the aggregate after all
        // passes.
        analysisDurationMillis += other.analysisDurationMillis;
        buildDepGraphsDurationMillis += other.buildDepGraphsDurationMillis;
        parseEntryEdgesDurationMillis += other.parseEntryEdgesDurationMillis;
        // For example, passes reporting 5 and 8 local hits merge to 8, not 13.
        localCacheHits = Math.max(localCacheHits, other.localCacheHits);
        globalCacheHits = Math.max(globalCacheHits, other.globalCacheHits);
        globalCacheMisses = Math.max(globalCacheMisses, other.globalCacheMisses);
        // Hash sets are unioned per vulnerability name; a name new to this instance gets a fresh
        // set, so the other instance's sets are never shared.
        other.badElementVuls.forEach((vul, hashes) -> badElementVuls.computeIfAbsent(vul, v -> new HashSet<>()).addAll(hashes));
        failedGraphLoads.addAll(other.failedGraphLoads);
        vulsDetected.addAll(other.vulsDetected);
        timedOutModules.addAll(other.timedOutModules);
    }
}
