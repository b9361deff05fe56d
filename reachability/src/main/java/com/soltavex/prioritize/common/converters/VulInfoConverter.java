/*
 * Turns reachability results for one dependency into a VulnerabilityAnalysisResult. For each
 * vulnerability it looks up its traces in the analysis results and keeps at most ten. Each kept
 * trace becomes a VulnerableElement named after the trace's last node, with the trace's nodes as
 * code invocations. A status is then recorded for each vulnerability. Subclasses decide how a
 * VulnerabilityInfo becomes a Vulnerability and which match value the result carries.
 */
package com.soltavex.prioritize.common.converters;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerabilityInfo;
import org.whitesource.agent.via.api.CodeInvocation;
import org.whitesource.agent.via.api.InvocationType;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;
import org.whitesource.agent.via.api.VulnerabilityTrace;
import org.whitesource.agent.via.api.VulnerableElement;

@Component
public abstract class VulInfoConverter<E extends Node> {

    public abstract Vulnerability<E> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency);

    /**
     * Both maps are keyed by vulnerability name, so a later vulnerability with the same name
     * overwrites an earlier one.
     */
    public VulnerabilityAnalysisResult convertVuls(Collection<Vulnerability<E>> vuls,
                                                   Dependency dependency,
                                                   Reachability<E>.AnalysisResults analysisResults) {
        Multimap<Vulnerability<E>, Trace<E>> vulToTraces = analysisResults.getVulToTraces();
        VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
        result.setMatchValue(getMatchValue(dependency));
        for (Vulnerability<E> vul : vuls) {
            String vulName = vul.getName();
            Map<String, VulnerabilityAnalysisResult.Status> vulElementsStatus = result.getVulnerableElementsStatus();
            Map<String, Collection<VulnerableElement>> vulElements = result.getVulnerableElements();
            Collection<VulnerableElement> elements = getVulElements(vulToTraces, vul);
            vulElementsStatus.put(vulName, getStatus(vul, elements, analysisResults));
            vulElements.put(vulName, elements);
        }
        return result;
    }

    /**
     * Having at least one element means SUCCESS, whether or not the vulnerability is listed as
     * unanalyzed.
     */
    private VulnerabilityAnalysisResult.Status getStatus(Vulnerability<E> vul,
                                                         Collection<VulnerableElement> elements,
                                                         Reachability<E>.AnalysisResults analysisResults) {
        if (!elements.isEmpty()) {
            return VulnerabilityAnalysisResult.Status.SUCCESS;
        }
        // If analysis succeeded w/o traces, mark vulnerable element status as success; otherwise mark it as failed.
        return analysisResults.getUnanalyzedVuls().contains(vul) ?
                VulnerabilityAnalysisResult.Status.FAILURE : VulnerabilityAnalysisResult.Status.SUCCESS;
    }

    /**
     * Elements go into a set, so equal elements are kept once; each element carries exactly one
     * trace even when several traces end at the same node.
     */
    private Set<VulnerableElement> getVulElements(Multimap<Vulnerability<E>, Trace<E>> vulToTraces,
                                                  Vulnerability<E> vul) {
        Set<VulnerableElement> result = new HashSet<>();
        List<Trace<E>> traces = getTruncatedTraces(vulToTraces, vul);
        for (Trace<E> trace : traces) {
            // The trace's last node names the element.
            E node = trace.last();
            VulnerabilityTrace vulTrace = new VulnerabilityTrace();
            vulTrace.setCodeInvocations(getCodeInvocations(trace));
            Set<VulnerabilityTrace> vulTraces = Collections.singleton(vulTrace);
            VulnerableElement vulnerableElement = new VulnerableElement(node.getFullyQualifiedName(), vulTraces);
            result.add(vulnerableElement);
        }
        return result;
    }

    private List<Trace<E>> getTruncatedTraces(Multimap<Vulnerability<E>, Trace<E>> vulToTraces,
                                              Vulnerability<E> vul) {
        // Copied into a new list, so subList below returns a view of that copy and not of the
        // multimap.
        List<Trace<E>> traces = new LinkedList<>(vulToTraces.get(vul));
        // For example, 14 traces keep the first 10, in the order the multimap returns them.
        if (traces.size() > 10) {
            return traces.subList(0, 10);
        }
        return traces;
    }

    /**
     * Each node becomes an EXTENSION invocation, with its name passed twice, -1 as the third
     * argument, and its position in the trace as orderIndex. The trace must be non-empty, or
     * get(0) throws. For trace A, B, C the result is C(2), B(1), A(0, APPLICATION).
     */
    private List<CodeInvocation> getCodeInvocations(Trace<E> trace) {
        List<CodeInvocation> result = new LinkedList<>();
        int orderIndex = 0;
        for (E node : trace.getTrace()) {
            result.add(new CodeInvocation(InvocationType.EXTENSION, node.getFullyQualifiedName(), -1, node.getFullyQualifiedName(), orderIndex));
            orderIndex++;
        }
        // Relabels the trace's first node before the reversal, so APPLICATION ends up on the last
        // entry, while orderIndex still counts from the trace start.
        result.get(0).setInvocationType(InvocationType.APPLICATION);
        Collections.reverse(result);
        return result;
    }

    /**
     * Value that convertVuls sets as the match value of the result.
     */
    public abstract String getMatchValue(Dependency dependency);
}
