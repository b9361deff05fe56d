/*
 * Looks up dependency vulnerabilities in one HTTP round trip. configure stores the request
 * settings, and it must run before getDepToVuls, because fetch reads the org token, user key,
 * service URL and JWT from them. getDepToVuls indexes the dependencies by sha1 and hands the key
 * set to fetch. fetch posts all of them in a single JSON body and parses the answer as a map from
 * sha1 to vulnerability infos. The answer is then mapped back to the dependency objects and
 * converted per entry.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.utils.InputUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.whitesource.agent.api.model.VulnerabilityInfo;

/**
 * Asks the vulnerability service, at the configured service URL, for the vulnerabilities of
 * dependencies by their sha1, and converts each answer with the language's {@link VulInfoConverter}.
 */
@Component
public class ServiceVulRepository<N extends Node> implements VulRepository<N> {

    private static final Logger logger = LoggerFactory.getLogger(ServiceVulRepository.class);
    private static final String VULNERABILITIES_PATH = "/vulnerabilities";
    /**
     * The anonymous subclass keeps the generic map type at run time, so Gson builds lists of
     * VulnerabilityInfo instead of untyped maps.
     */
    private static final TypeToken<Map<String, List<VulnerabilityInfo>>> ANSWER_TYPE = new TypeToken<>() {
    };

    private final VulInfoConverter<N> vulInfoConverter;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    /**
     * Null until configure is called; fetch dereferences it without a check.
     */
    private PrioritizeRequest.Configuration configuration;

    @Autowired
    public ServiceVulRepository(VulInfoConverter<N> vulInfoConverter) {
        this.vulInfoConverter = vulInfoConverter;
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Dependencies without a sha1 are not asked for. An I/O failure or a 5xx answer is retried up
     * to {@link InputUtils#maxRetries()} times; a service that still can't be reached, or that
     * refuses the request, fails the run, since nothing could be analysed without its answer.
     */
    @Override
    public Multimap<Dependency, Vulnerability<N>> getDepToVuls(Collection<Dependency> dependencies)
            throws IOException, InterruptedException {
        Map<String, Dependency> bySha1 = new HashMap<>();
        // Only the plain sha1 is used, so a dependency that has only an additional sha1 is never
        // looked up. Two dependencies sharing a sha1 leave the later one in the map.
        dependencies.stream().filter(dep -> dep.getSha1() != null).forEach(dep -> bySha1.put(dep.getSha1(), dep));
        Multimap<Dependency, Vulnerability<N>> result = HashMultimap.create();
        // With nothing to ask for, no request is sent and an empty multimap is returned.
        if (bySha1.isEmpty()) {
            return result;
        }
        Map<String, List<VulnerabilityInfo>> answer = fetch(bySha1.keySet());
        answer.forEach((sha1, vulnerabilityInfos) -> {
            Dependency dependency = bySha1.get(sha1);
            // A sha1 in the answer that was not asked for finds no dependency and is ignored. A
            // HashMultimap stores an equal dependency and vulnerability pair only once.
            if (dependency != null) {
                vulnerabilityInfos.forEach(info -> result.put(dependency, vulInfoConverter.convert(info, dependency)));
            }
        });
        return result;
    }

    private Map<String, List<VulnerabilityInfo>> fetch(Collection<String> sha1s) throws IOException, InterruptedException {
        // The request body is a JSON object with the fields orgToken, userKey and sha1s, the last
        // being an array of the asked hashes.
        Map<String, Object> request = new HashMap<>();
        request.put("orgToken", configuration.getOrgToken());
        request.put("userKey", configuration.getUserKey());
        request.put("sha1s", sha1s);
        String body = gson.toJson(request);
        HttpRequest.Builder httpRequest = HttpRequest.newBuilder(URI.create(configuration.getServiceUrl() + VULNERABILITIES_PATH))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // The bearer header is sent only when a JWT is configured; otherwise the tokens in the
        // body are the only credentials.
        if (configuration.getJwtToken() != null) {
            httpRequest.header("Authorization", "Bearer " + configuration.getJwtToken());
        }
        logger.debug("Asking {} for the vulnerabilities of {} dependencies", configuration.getServiceUrl(), sha1s.size());
        int maxRetries = InputUtils.maxRetries();
        HttpResponse<String> response = null;
        // The loop runs until a response is kept, so there are up to maxRetries + 1 attempts. With
        // maxRetries 2, attempts 0 and 1 discard a 5xx answer, and attempt 2 keeps it for the
        // status check below. An IOException on attempt 2 is rethrown.
        for (int retry = 0; response == null; retry++) {
            try {
                response = httpClient.send(httpRequest.build(), HttpResponse.BodyHandlers.ofString());
                // Integer division maps every status from 500 to 599 to 5. A 4xx answer is kept at
                // once and not retried.
                if (response.statusCode() / 100 == 5 && retry < maxRetries) {
                    logger.warn("Vulnerability service answered {}, retry {} of {}", response.statusCode(), retry + 1, maxRetries);
                    response = null;
                }
            } catch (IOException e) {
                if (retry == maxRetries) {
                    throw e;
                }
                logger.warn("Vulnerability service failed: {}, retry {} of {}", e.toString(), retry + 1, maxRetries);
            }
        }
        // Any status outside 200–299 that remains fails the run here, whether it is a refusal or a
        // 5xx from the last attempt.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Vulnerability service answered " + response.statusCode() + ": " + response.body());
        }
        Map<String, List<VulnerabilityInfo>> answer = gson.fromJson(response.body(), ANSWER_TYPE);
        // Gson yields null for an empty body or a JSON null, which is turned into an empty answer.
        return answer != null ? answer : Map.of();
    }
}
