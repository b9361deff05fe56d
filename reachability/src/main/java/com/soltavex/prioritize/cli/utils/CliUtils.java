/*
 * Command-line helpers: one turns language names into Language values, and one writes an
 * update-request.txt that copies the input request JSON with the first project's dependencies
 * replaced by the enriched list. OutputUtils decides where that file goes under the output
 * directory and creates its parent directory.
 */
package com.soltavex.prioritize.cli.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.mend.core.Language;
import com.soltavex.prioritize.common.utils.OutputUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.model.DependencyInfo;

public class CliUtils {

    private static final Logger logger = LoggerFactory.getLogger(CliUtils.class);

    private static final String UPDATE_REQUEST_TXT = "update-request.txt";

    /**
     * Re-parses the input file as UTF-8 JSON instead of rebuilding the request, so every field
     * other than the first project's dependencies keeps its original form.
     */
    public static void writeUpdateRequest(Path output,
                                          Path inputUpdateRequest,
                                          Collection<DependencyInfo> enrichedDepInfos) throws IOException {
        JsonObject updateRequest;
        try (Reader reader = Files.newBufferedReader(inputUpdateRequest, StandardCharsets.UTF_8)) {
            updateRequest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        enrichUpdateRequest(updateRequest, enrichedDepInfos);

        File outputFile = OutputUtils.getOutputFile(output, UPDATE_REQUEST_TXT);
        OutputUtils.makeParentDir(outputFile);
        FileWriter writer = new FileWriter(outputFile);
        new Gson().toJson(updateRequest, writer);
        writer.close();
    }

    /**
     * All or nothing: names must match Language constants exactly, and a single unknown name makes
     * valueOf throw, so a set with one valid and one unknown name yields every Language, not just
     * the valid one. A null set ends the same way.
     */
    public static Set<Language> parseLanguages(Set<String> languages) {
        try {
            return languages.stream().map(Language::valueOf).collect(Collectors.toSet());
        } catch (Exception e) {
            logger.debug("Unable to parse languages {}", e.getMessage());
            return Arrays.stream(Language.values()).collect(Collectors.toSet());
        }
    }

    private static void enrichUpdateRequest(JsonObject updateRequest, Collection<DependencyInfo> enrichedDepInfos) {
        // Requires a non-empty "projects" array; only index 0 changes, and its dependencies are
        // replaced as a whole, not merged.
        JsonObject projectInfo = updateRequest.getAsJsonArray("projects").get(0).getAsJsonObject();
        projectInfo.add("dependencies", new Gson().toJsonTree(new LinkedList<>(enrichedDepInfos)));
    }

}
