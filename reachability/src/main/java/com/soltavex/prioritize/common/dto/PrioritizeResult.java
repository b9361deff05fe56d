/*
 * Holds the outcome of a prioritization run: the set of vulnerability analysis results and the
 * scan metrics, both fixed in the constructor and read through generated getters.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.model.ScanMetrics;

import java.util.Set;

import lombok.Getter;

import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

@Getter
public class PrioritizeResult {

    private final Set<VulnerabilityAnalysisResult> vulAnalysisResults;
    private final ScanMetrics scanMetrics;

    public PrioritizeResult(Set<VulnerabilityAnalysisResult> vulAnalysisResults, ScanMetrics scanMetrics) {
        this.vulAnalysisResults = vulAnalysisResults;
        this.scanMetrics = scanMetrics;
    }
}
