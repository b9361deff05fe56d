/*
 * Command-line entry point that runs reachability prioritization on an update request file.
 * Picocli fills the option fields and then calls call(), which sets up the proxy and the JWT,
 * reads the request and builds a configuration from it and the options. It then runs
 * PrioritizeClient on the request's dependencies under the sources root and writes the enriched
 * dependencies out as a new update request. call() returns 0 on success and 1 when the request
 * file cannot be read; any exception it throws is handled by picocli's execute, which also decides
 * that exit code.
 */
package com.soltavex.prioritize.cli;

import com.soltavex.prioritize.cli.utils.CliUtils;
import com.soltavex.prioritize.common.client.PrioritizeClient;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import io.mend.core.Language;
import com.soltavex.prioritize.common.utils.ConfigUtils;
import com.soltavex.prioritize.common.utils.InputUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;
import org.whitesource.agent.api.model.DependencyInfo;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "reachability", mixinStandardHelpOptions = true, description = "Perform reachability analysis")
class Main implements Callable<Integer> {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    @Option(names = {"-r", "--updateRequest"}, required = true, description = "Update request file")
    private Path updateRequest;

    @Option(names = {"-d", "--srcDir"}, required = true, description = "Sources root directory")
    private Path srcRoot;

    @Option(names = {"-o", "--outputDir"}, description = "Output directory")
    private Path outputDir;

    @Option(names = {"-l", "--languages"}, split = ",", arity = "1", description = "Languages to analyze reachability")
    private Set<String> languages;

    @Option(names = {"-s", "--serviceUrl"}, defaultValue = "https://saas.whitesourcesoftware.com/agent", description = "Service URL")
    private String serviceUrl;

    @Option(names = {"-j", "--jwtToken"}, description = "JWT token")
    private String jwtToken;

    @Option(names = "--cloudStorage", description = "Mend cloud storage service enabled")
    private boolean cloudStorage;

    @Override
    public Integer call() throws Exception {
        ConfigUtils.initProxy();
        // Must run before getConfig below, because the resolved jwtToken is passed into the
        // configuration.
        initJwt();

        UpdateInventoryRequest updateInventoryRequest = InputUtils.readUpdateRequestFile(updateRequest);
        if (updateInventoryRequest == null) {
            logger.warn("Unable to read update request file {}", updateRequest);
            return 1;
        }

        PrioritizeRequest.Configuration configuration = ConfigUtils.getConfig(updateInventoryRequest, serviceUrl,
                outputDir, jwtToken, cloudStorage);

        // When -l is omitted, languages is null; parseLanguages then catches the failure and falls
        // back to every Language value.
        Set<Language> parsedLanguages = CliUtils.parseLanguages(languages);
        Set<DependencyInfo> dependencyInfos = InputUtils.getDependencyInfos(updateInventoryRequest);
        PrioritizeClient prioritizeClient = new PrioritizeClient(parsedLanguages, dependencyInfos, srcRoot, configuration);
        Collection<DependencyInfo> enrichedDepInfos = prioritizeClient.prioritize();
        // The original request file is passed again so the output keeps all of its content except
        // the replaced dependency list.
        CliUtils.writeUpdateRequest(outputDir, updateRequest, enrichedDepInfos);

        return 0;
    }

    /**
     * A token given with --jwtToken takes precedence; the environment is read only when the option
     * was not supplied.
     */
    private void initJwt() {
        if (jwtToken == null) {
            jwtToken = ConfigUtils.getJwtEnv();
        }
    }

    public static void main(String... args) {
        Main main = new Main();
        CommandLine commandLine = new CommandLine(main);
        // execute runs call() and turns its return value (0 or 1) or its error handling into the
        // process exit code.
        int exitCode = commandLine.execute(args);
        System.exit(exitCode);
    }

}
