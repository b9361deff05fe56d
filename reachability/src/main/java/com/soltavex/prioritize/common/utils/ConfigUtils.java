/*
 * Gathers run settings from environment variables and from an inventory update request.
 * Object-storage settings (access key, secret key, endpoint, bucket, region and key prefix) and
 * the cache and token switches are each read by their own method. Endpoint, region and key prefix
 * fall back to defaults when their variable is unset. initProxy copies HTTP_PROXY and HTTPS_PROXY
 * into the JVM's standard proxy system properties, so it affects all later connections that use
 * the default proxy settings. Package-private overloads take the environment lookup as a function,
 * so a map lookup can stand in for System.getenv.
 */
package com.soltavex.prioritize.common.utils;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;

import java.net.URI;
import java.nio.file.Path;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.agent.api.dispatch.UpdateInventoryRequest;

public class ConfigUtils {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);
    private static final String MEND_REACHABILITY_JWT = "MEND_REACHABILITY_JWT"; //NOSONAR
    private static final String MEND_SCA_REACHABILITY_CACHE = "MEND_SCA_REACHABILITY_CACHE";
    private static final String MEND_SCA_REACHABILITY_DOWNLOAD_CACHE = "MEND_SCA_REACHABILITY_DOWNLOAD_CACHE";
    private static final String MEND_SCA_REACHABILITY_UPLOAD_CACHE = "MEND_SCA_REACHABILITY_UPLOAD_CACHE";
    private static final String REACHABILITY_AWS_S3_ENDPOINT = "REACHABILITY_AWS_S3_ENDPOINT";
    private static final String REACHABILITY_AWS_S3_ACCESS_KEY = "REACHABILITY_AWS_S3_ACCESS_KEY"; //NOSONAR
    private static final String REACHABILITY_AWS_S3_SECRET_KEY = "REACHABILITY_AWS_S3_SECRET_KEY";
    private static final String REACHABILITY_AWS_S3_BUCKET = "REACHABILITY_AWS_S3_BUCKET";
    private static final String REACHABILITY_AWS_S3_REGION = "REACHABILITY_AWS_S3_REGION";
    private static final String REACHABILITY_AWS_S3_KEY_PREFIX = "REACHABILITY_AWS_S3_KEY_PREFIX";
    private static final String AWS_S3_ENDPOINT = "https://s3.amazonaws.com";
    private static final String DOT_FILE_CACHE = "dot-file-cache";
    private static final String US_EAST_1 = "us-east-1";
    private static final String HTTP_PROXY = "HTTP_PROXY";
    private static final String HTTPS_PROXY = "HTTPS_PROXY";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    /**
     * Copies the org token and user key from the request into a new configuration, then sets the
     * output directory, token and cloud-storage flag on it; no value is checked or defaulted here.
     */
    public static PrioritizeRequest.Configuration getConfig(UpdateInventoryRequest updateInventoryRequest, String serviceUrl, Path outputDir, String jwtToken, boolean cloudStorage) {
        String orgToken = updateInventoryRequest.orgToken();
        String userKey = updateInventoryRequest.userKey();
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration(orgToken, userKey, serviceUrl);
        configuration.setOutputDir(outputDir);
        configuration.setJwtToken(jwtToken);
        configuration.setCloudStorage(cloudStorage);
        return configuration;
    }

    public static String getJwtEnv() {
        return System.getenv(MEND_REACHABILITY_JWT);
    }

    public static String getAccessKey() {
        return getAccessKey(System::getenv);
    }

    static String getAccessKey(Function<String, String> env) {
        return env.apply(REACHABILITY_AWS_S3_ACCESS_KEY);
    }

    public static String getSecretKey() {
        return getSecretKey(System::getenv);
    }

    static String getSecretKey(Function<String, String> env) {
        return env.apply(REACHABILITY_AWS_S3_SECRET_KEY);
    }

    /**
     * Falls back to the public S3 endpoint constant when the variable is unset.
     */
    public static String getEndpoint() {
        String endpoint = System.getenv(REACHABILITY_AWS_S3_ENDPOINT);
        return getValueOrDefault(endpoint,AWS_S3_ENDPOINT);
    }

    public static String getBucket() {
        return getBucket(System::getenv);
    }

    static String getBucket(Function<String, String> env) {
        return env.apply(REACHABILITY_AWS_S3_BUCKET);
    }

    public static String getKeyPrefix() {
        String keyPrefix = System.getenv(REACHABILITY_AWS_S3_KEY_PREFIX);
        return getValueOrDefault(keyPrefix,DOT_FILE_CACHE);
    }

    public static String getRegion() {
        String region = System.getenv(REACHABILITY_AWS_S3_REGION);
        return getValueOrDefault(region,US_EAST_1);
    }

    /**
     * Only null triggers the default, so a variable set to an empty string yields "" rather than
     * the default; for example, an empty region variable gives an empty region, not us-east-1.
     */
    private static String getValueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the raw text of the variable, possibly null, after logging it at debug level;
     * reading it as a flag is left to the caller.
     */
    public static String cloudStorageEnv() {
        String cloudStorage = System.getenv(MEND_SCA_REACHABILITY_CACHE);
        logger.debug("MEND_SCA_REACHABILITY_CACHE: {}", cloudStorage);
        return cloudStorage;
    }

    /**
     * Like cloudStorageEnv, this returns the raw string or null without parsing it.
     */
    public static String downloadCache() {
        String downloadCache = System.getenv(MEND_SCA_REACHABILITY_DOWNLOAD_CACHE);
        logger.debug("MEND_SCA_REACHABILITY_DOWNLOAD_CACHE: {}", downloadCache);
        return downloadCache;
    }

    public static String uploadCache() {
        return uploadCache(System::getenv);
    }

    static String uploadCache(Function<String, String> env) {
        String uploadCache = env.apply(MEND_SCA_REACHABILITY_UPLOAD_CACHE);
        logger.debug("MEND_SCA_REACHABILITY_UPLOAD_CACHE: {}", uploadCache);
        return uploadCache;
    }

    /**
     * Sets the http and https proxy based on environment variables
     */
    public static void initProxy() {
        // Each scheme is handled on its own; an unset or empty variable leaves that scheme's
        // existing system properties as they were.
        setProxy(HTTP_PROXY, HTTP);
        setProxy(HTTPS_PROXY, HTTPS);
    }

    private static void setProxy(String proxyEnv, String proxyScheme) {
        String proxyUrl = System.getenv(proxyEnv);
        if (proxyUrl == null || proxyUrl.isEmpty()) {
            return;
        }
        try {
            // If the URI fails to parse, host, port and credentials are all skipped and control
            // lands in the catch below.
            URI uri = new URI(proxyUrl);
            setProxyHost(proxyScheme, uri);
            setProxyPort(proxyScheme, uri);
            setProxyCredentials(proxyScheme, uri);
        } catch (Exception e) {
            // The exception's message may hold the whole URL, credentials included, so it is not logged.
            logger.warn("Failed to set proxy url from environment variable {}", proxyEnv);
        }
    }

    /**
     * The user info is split at the first colon only, so "user:pa:ss" gives user "user" and
     * password "pa:ss". "user" alone sets only the user, and ":pw" sets only the password because
     * an empty user name is skipped.
     */
    private static void setProxyCredentials(String proxyScheme, URI uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            String[] split = userInfo.split(":", 2);
            if (split.length > 0) {
                String user = split[0];
                if (!user.isEmpty()) {
                    System.setProperty(proxyScheme + ".proxyUser", user);
                }
            }
            if (split.length > 1) {
                String password = split[1];
                System.setProperty(proxyScheme + ".proxyPassword", password);
            }
        }
    }

    private static void setProxyPort(String proxyScheme, URI uri) {
        int port = uri.getPort();
        // getPort returns -1 when the URL carries no port. The fallback follows the variable being
        // read, not the URL's own scheme, so an HTTPS_PROXY value whose URL uses the http scheme
        // and has no port still gets 443.
        if (port == -1) {
            port = proxyScheme.equals(HTTPS) ? 443 : 80;
        }
        System.setProperty(proxyScheme + ".proxyPort", String.valueOf(port));
    }

    private static void setProxyHost(String proxyScheme, URI uri) {
        // getHost returns null for a value such as host:8080, which parses with host as its scheme
        // and no authority. In that case the host property is left unset while the port is still
        // written.
        String host = uri.getHost();
        if (host != null) {
            System.setProperty(proxyScheme + ".proxyHost", host);
        }
    }
}
