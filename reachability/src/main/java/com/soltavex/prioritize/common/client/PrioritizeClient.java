/*
 * For each requested language, finds a Spring configuration class, starts a context from it and
 * asks that context's PrioritizeService to analyse one shared request. The scan metrics are
 * logged, and each result is written into the caller's dependency infos in place. A language with
 * no configuration is logged and skipped. Results are matched by sha1 across the whole dependency
 * tree, children included.
 */
package com.soltavex.prioritize.common.client;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.common.utils.InputUtils;
import com.soltavex.prioritize.java.JavaPrioritizeConfig;

import io.mend.core.Language;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

/**
 * Runs the prioritize service of each requested language that has an implementation, each in a
 * Spring context of its own, and attaches the results to the dependency infos they match.
 */
public class PrioritizeClient {

    private static final Logger logger = LoggerFactory.getLogger(PrioritizeClient.class);

    /**
     * Java is the only language mapped; any other language is skipped in prioritize.
     */
    private static final Map<Language, Class<?>> LANGUAGE_CONFIGS = Map.of(Language.Java, JavaPrioritizeConfig.class);

    private final Set<Language> languages;
    private final Set<DependencyInfo> dependencyInfos;
    private final Path srcRoot;
    private final PrioritizeRequest.Configuration configuration;

    public PrioritizeClient(Set<Language> languages, Set<DependencyInfo> dependencyInfos, Path srcRoot,
                            PrioritizeRequest.Configuration configuration) {
        this.languages = languages;
        this.dependencyInfos = dependencyInfos;
        this.srcRoot = srcRoot;
        this.configuration = configuration;
    }

    /**
     * Returns all the given dependency infos, those that were analysed carrying their result.
     */
    public Collection<DependencyInfo> prioritize() throws Exception {
        InputUtils.initDebugLog();
        // One request is built once and passed to every language's service.
        PrioritizeRequest request = new PrioritizeRequest(srcRoot, configuration, dependencyInfos);
        for (Language language : languages) {
            Class<?> languageConfig = LANGUAGE_CONFIGS.get(language);
            if (languageConfig == null) {
                logger.info("No reachability analysis for {}, skipping it", language);
                continue;
            }
            logger.info("Analysing {} reachability", language);
            // Try-with-resources closes each context before the next language starts, and also
            // when prioritize throws; the exception then leaves this method.
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(languageConfig)) {
                PrioritizeResult result = context.getBean(PrioritizeService.class).prioritize(request);
                logger.info("{} scan metrics: {}", language, result.getScanMetrics());
                attachResults(result.getVulAnalysisResults());
            }
        }
        return dependencyInfos;
    }

    /**
     * Each result goes to every dependency info, children included, whose sha1 is its match value.
     */
    private void attachResults(Set<VulnerabilityAnalysisResult> results) {
        Map<String, VulnerabilityAnalysisResult> bySha1 = new HashMap<>();
        // If two results share a match value, the one put later replaces the earlier.
        results.forEach(result -> bySha1.put(result.getMatchValue(), result));
        // Identity-based, so an info object reached through several parents, or through a cycle,
        // is handled once. Distinct but equal infos are each visited.
        Set<DependencyInfo> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<DependencyInfo> worklist = new ArrayDeque<>(dependencyInfos);
        while (!worklist.isEmpty()) {
            DependencyInfo depInfo = worklist.pop();
            if (visited.add(depInfo)) {
                // An info whose sha1 matches no result keeps its current result. A match from a
                // later language replaces one set by an earlier language.
                VulnerabilityAnalysisResult result = bySha1.get(depInfo.getSha1());
                if (result != null) {
                    depInfo.setVulnerabilityAnalysisResult(result);
                }
                worklist.addAll(depInfo.getChildren());
            }
        }
    }
}
