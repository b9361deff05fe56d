/*
 * Reads an inventory update request from a JSON file and flattens its projects' dependencies into
 * a set. It also reads the debug-logging, retry and traversal-timeout settings from environment
 * variables. parseInteger is the shared parser, and the two setting methods apply their own
 * defaults when it returns null.
 */
package com.soltavex.prioritize.common.utils;

import ch.qos.logback.classic.Level;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.AgentProjectInfo;
import org.whitesource.agent.api.model.DependencyInfo;

public class InputUtils {
    private static final Logger logger = LoggerFactory.getLogger(InputUtils.class);
    private static final String MEND_SCA_REACHABILITY_DEBUG_LOG = "MEND_SCA_REACHABILITY_DEBUG_LOG";
    private static final String MEND_SCA_REACHABILITY_MAX_RETRIES = "MEND_SCA_REACHABILITY_MAX_RETRIES";
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final String MEND_SCA_REACHABILITY_TRAVERSAL_TIMEOUT_MINUTES = "MEND_SCA_REACHABILITY_TRAVERSAL_TIMEOUT_MINUTES";
    private static final int DEFAULT_TRAVERSAL_TIMEOUT_MINUTES = 30;

    /**
     * Reads the file and delegates to the request overload; an IOException from reading propagates
     * to the caller.
     */
    public static Set<DependencyInfo> getDependencyInfos(Path updateRequestPath) throws IOException {
        UpdateInventoryRequest updateInventoryRequest = readUpdateRequestFile(updateRequestPath);
        return getDependencyInfos(updateInventoryRequest);
    }

    public static Set<DependencyInfo> getDependencyInfos(UpdateInventoryRequest updateInventoryRequest) {
        // Collects each project's dependency list into one set, so a dependency listed in several
        // projects appears once, as far as DependencyInfo's equality treats the entries as equal.
        return updateInventoryRequest.getProjects().stream()
                                     .map(AgentProjectInfo::getDependencies)
                                     .flatMap(Collection::stream)
                                     .collect(Collectors.toSet());
    }
    public static UpdateInventoryRequest readUpdateRequestFile(Path filePath) throws IOException {
        Gson gson = new Gson();
        // UTF-8 is used whatever the platform's default charset; try-with-resources closes the
        // reader even when parsing throws.
        try (Reader reader =  Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, UpdateInventoryRequest.class);
        }
    }

    public static boolean enableDebugLog() {
        try {
            String debugLog = System.getenv(MEND_SCA_REACHABILITY_DEBUG_LOG);
            if (!StringUtils.isNotBlank(debugLog)) return false; // handles null && empty string
            logger.debug("MEND_SCA_REACHABILITY_DEBUG_LOG: {}", debugLog);
            // Boolean.parseBoolean accepts "true" in any letter case; any other text, such as
            // "yes" or "1", gives false.
            return Boolean.parseBoolean(debugLog);
        } catch (Exception e) {
            logger.debug("Failed to parse boolean MEND_SCA_REACHABILITY_DEBUG_LOG: {}", e.getMessage());
            return false;
        }
    }

    public static void initDebugLog() {
        if (enableDebugLog()) {
            // Casts to logback's Logger, so it needs logback as the SLF4J binding; it raises only
            // the "com.soltavex" logger tree to DEBUG.
            ch.qos.logback.classic.Logger mendLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.soltavex");
            mendLogger.setLevel(Level.DEBUG);
        }
    }

    /**
     * Returns a positive int or null. Null covers an unset or blank variable, text that is not an
     * integer, and zero or negative values, so "0", "-5" and "ten" all give null.
     */
    public static Integer parseInteger(String environmentVariable) {
        try {
            String environmentValue = System.getenv(environmentVariable);
            if (!StringUtils.isNotBlank(environmentValue)) return null; // handles null && empty string
            logger.debug("{}: {}", environmentVariable, environmentValue);
            int parsedInt = Integer.parseInt(environmentValue);
            if (parsedInt <= 0) return null;
            return parsedInt;
        } catch (Exception e) {
            logger.debug("Failed to parse integer {}: {}", environmentVariable, e.getMessage());
            return null;
        }
    }

    public static int traversalTimeoutMinutes() {
        // A value of "45" gives 45 minutes, while an unset or invalid value gives 30.
        Integer minutes = parseInteger(MEND_SCA_REACHABILITY_TRAVERSAL_TIMEOUT_MINUTES);
        return minutes != null ? minutes : DEFAULT_TRAVERSAL_TIMEOUT_MINUTES;
    }

    public static int maxRetries() {
        Integer maxRetries = parseInteger(MEND_SCA_REACHABILITY_MAX_RETRIES);
        // Only values above the default are used: "5" gives 5, but "2" gives 3, so the retry count
        // never falls below 3.
        if (maxRetries != null && maxRetries > DEFAULT_MAX_RETRIES) return maxRetries;
        logger.debug("DEFAULT_MAX_RETRIES: {}", DEFAULT_MAX_RETRIES);
        return DEFAULT_MAX_RETRIES;
    }
}
