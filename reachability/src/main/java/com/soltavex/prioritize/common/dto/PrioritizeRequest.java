/*
 * Carries the inputs of one prioritize run: the source root, a Configuration and the dependency
 * infos. Configuration fixes the service credentials and URL at construction, while output, token,
 * storage and cache settings stay settable. Each S3Config reads its values from ConfigUtils once,
 * when the S3Config is created.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.utils.ConfigUtils;

import java.nio.file.Path;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.whitesource.agent.api.model.DependencyInfo;

/**
 * One prioritize run: the application's sources, the run's configuration and the dependencies to
 * analyse.
 */
@Getter
public class PrioritizeRequest {

    private final Path srcRoot;
    private final Configuration configuration;
    private final Collection<DependencyInfo> dependencyInfos;

    public PrioritizeRequest(Path srcRoot, Configuration configuration, Collection<DependencyInfo> dependencyInfos) {
        this.srcRoot = srcRoot;
        this.configuration = configuration;
        this.dependencyInfos = dependencyInfos;
    }

    /**
     * Service access and cache settings. Caching is requested by default; the S3 settings come from
     * the REACHABILITY_AWS_S3_* environment variables.
     */
    @Getter
    @Setter
    public static class Configuration {
        private final String orgToken;
        private final String userKey;
        private final String serviceUrl;
        private Path outputDir;
        private String jwtToken;
        private boolean cloudStorage;
        /**
         * Both cache flags start true; a caller turns them off through the setters.
         */
        private boolean uploadCache = true;
        private boolean downloadCache = true;
        /**
         * Each Configuration gets its own S3Config, so ConfigUtils is read when the Configuration
         * is created.
         */
        private S3Config s3Config = new S3Config();

        public Configuration(String orgToken, String userKey, String serviceUrl) {
            this.orgToken = orgToken;
            this.userKey = userKey;
            this.serviceUrl = serviceUrl;
        }
    }

    @Getter
    public static class S3Config {
        /**
         * These values are fixed at construction; a later change in ConfigUtils' source does not
         * reach an existing instance.
         */
        private final String endpoint = ConfigUtils.getEndpoint();
        private final String region = ConfigUtils.getRegion();
        private final String bucket = ConfigUtils.getBucket();
        private final String keyPrefix = ConfigUtils.getKeyPrefix();
        private final String accessKey = ConfigUtils.getAccessKey();
        private final String secretKey = ConfigUtils.getSecretKey();
    }
}
