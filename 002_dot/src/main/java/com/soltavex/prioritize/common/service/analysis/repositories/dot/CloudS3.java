package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.utils.ConfigUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.credentials.AwsEnvironmentProvider;
import io.minio.credentials.ChainedProvider;
import io.minio.credentials.IamAwsProvider;
import io.minio.credentials.Provider;
import io.minio.credentials.StaticProvider;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Scope("singleton")
public class CloudS3 {

    private static final Logger logger = LoggerFactory.getLogger(CloudS3.class);

    private static final String SLASH = "/";

    /**
     * Fixed object name used under the key prefix to probe S3 access.
     */
    private static final String ACCESS_PROBE_OBJECT = ".reachability-access-probe.dot";

    private static final long CONNECT_TIMEOUT_MS = 10_000L;
    private static final long WRITE_TIMEOUT_MS = 30_000L;
    private static final long READ_TIMEOUT_MS = 30_000L;

    private static final String HTTPS_REGEX = "^https://";
    private static final String AGENT_REGEX = "/agent$";
    private static final String HTTPS_API_PREFIX = "https://api-";

    private static final String FILE = "file";
    private static final String LANGUAGE = "language";
    private static final String VERSION = "version";
    private static final String FILENAME = "filename";

    private static final String CLOUD_STORAGE_DOWNLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/download";
    private static final String CLOUD_STORAGE_UPLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/upload";

    private boolean uploadCache;
    private boolean downloadCache;
    private String serviceUrl;
    private String jwtToken;
    private boolean cloudStorage;

    private PrioritizeRequest.S3Config s3Config;

    private MinioClient s3Client;

    public void configure(PrioritizeRequest.Configuration configuration) {
        this.uploadCache = configuration.isUploadCache();
        this.downloadCache = configDownloadCache(configuration);
        this.serviceUrl = configuration.getServiceUrl();
        this.jwtToken = configuration.getJwtToken();
        this.cloudStorage = configCloudStorage(configuration);
        this.s3Config = configuration.getS3Config();

        // This must run after all fields are set, because the client build reads cloudStorage,
        // uploadCache, downloadCache and s3Config. Calling configure again without S3 caching
        // leaves any previously built client in place.
        configS3Client();
    }

    /**
     * An environment value that is not blank overrides the request. Any text other than "true"
     * (case-insensitive) parses to false, so a malformed value turns cloud storage off instead of
     * falling back to the request.
     */
    private boolean configCloudStorage(PrioritizeRequest.Configuration configuration) {
        final String cloudStorageEnv = ConfigUtils.cloudStorageEnv();

        if (StringUtils.isNotBlank(cloudStorageEnv)) {
            return Boolean.parseBoolean(cloudStorageEnv);
        }

        return configuration.isCloudStorage();
    }

    /**
     * The same override rule applies: a non-blank environment value wins, and anything but "true"
     * means false.
     */
    private boolean configDownloadCache(PrioritizeRequest.Configuration configuration) {
        final String downloadCache = ConfigUtils.downloadCache();

        if (StringUtils.isNotBlank(downloadCache)) {
            return Boolean.parseBoolean(downloadCache);
        }

        return configuration.isDownloadCache();
    }

    /**
     * When any precondition fails, s3Client stays null, and the upload and download paths then
     * fall back to cloud storage or skip.
     */
    private void configS3Client() {
        if (!s3CachingConfigured()) {
            return;
        }

        final MinioClient s3Client = buildS3Client();
        if (s3Client == null) {
            // A null client is not fatal; the cache is simply disabled for this run.
            logCacheUnavailable("the S3 client could not be built; cache uploads/downloads will be skipped."
                    + " Verify the endpoint, region, and credentials (static keys, AWS env vars, or IAM role)");
            return;
        }
        this.s3Client = s3Client;
        logCacheAccessDiagnostics();
    }

    /*
     * Logs whether the configured S3 reachability cache is reachable / writable
     * with the supplied credentials. Probes only run for the access directions
     * that are enabled, and failures are logged rather than thrown.
     */
    private void logCacheAccessDiagnostics() {
        if (uploadCache) {
            probeUploadAccess();
        }
        if (downloadCache) {
            probeDownloadAccess();
        }
    }

    private void probeUploadAccess() {
        // Upload and download use the same key. The download probe only stats this key and never
        // depends on the upload probe having left the object there.
        final String probeKey = String.join(SLASH, s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            final PutObjectArgs putArgs = PutObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .stream(new ByteArrayInputStream(new byte[0]), 0, -1)
                    .build();
            s3Client.putObject(putArgs);
            logger.info(
                    "S3 reachability cache upload probe succeeded (endpoint={}, bucket={}).",
                    s3Config.getEndpoint(), s3Config.getBucket());

            // The cleanup runs only after a successful put, and its own failure is logged at debug
            // level so it cannot turn a passed probe into a warning.
            removeProbeObject(probeKey);
        } catch (Exception e) {
            logger.warn(
                    "S3 reachability cache upload probe failed (endpoint={}, bucket={}): {}. "
                            + "Uploads will still be attempted; if cache writes are missing, verify "
                            + "s3:PutObject on the key prefix and the endpoint/region/credentials.",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage());
        }
    }

    private void probeDownloadAccess() {
        final String probeKey = String.join(SLASH, s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            final StatObjectArgs args = StatObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .build();
            s3Client.statObject(args);
            logger.info(
                    "S3 reachability cache download probe succeeded (endpoint={}, bucket={}).",
                    s3Config.getEndpoint(), s3Config.getBucket());
        } catch (ErrorResponseException e) {
            // An error response still means the endpoint answered and authenticated far enough to
            // return an S3 error code, so it is logged at debug level rather than treated as a
            // failure. The usual case is that the probe object does not exist.
            logger.debug(
                    "S3 reachability cache download probe reached the bucket (endpoint={}, bucket={}) "
                            + "and got {}; downloads will proceed.",
                    s3Config.getEndpoint(), s3Config.getBucket(),
                    e.errorResponse() != null ? e.errorResponse().code() : e.getMessage());
        } catch (Exception e) {
            logger.warn(
                    "S3 reachability cache download probe could not reach the cache (endpoint={}, bucket={}): {}. "
                            + "Downloads will still be attempted; verify the endpoint/region/credentials.",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage());
        }
    }

    private void removeProbeObject(String probeKey) {
        try {
            final RemoveObjectArgs removeArgs = RemoveObjectArgs.builder()
                    .bucket(s3Config.getBucket())
                    .object(probeKey)
                    .build();
            s3Client.removeObject(removeArgs);
        } catch (Exception e) {
            logger.debug("Failed to clean up S3 access-probe object {}: {}", probeKey, e.getMessage());
        }
    }

    /**
     * The checks run in this order so that cloud storage mode, and then disabled caching, skip
     * quietly; a warning is logged only when caching was requested without any S3 config.
     */
    private boolean s3CachingConfigured() {
        if (cloudStorage) {
            logger.debug("Mend cloud storage service enabled, skipping S3 configuration");
            return false;
        }

        if (!cachingRequested()) {
            logger.debug("Reachability cache disabled, skipping S3 configuration");
            return false;
        }

        if (s3Config == null) {
            logger.warn("S3 reachability cache is requested (uploadCache/downloadCache) but no S3"
                    + " configuration was provided; cache uploads/downloads will be skipped.");
            return false;
        }

        return true;
    }

    private boolean cachingRequested() {
        return uploadCache || downloadCache;
    }

    private void logCacheUnavailable(String reason) {
        logger.warn("S3 reachability cache is configured (endpoint={}, bucket={}) but {}.",
                s3Config.getEndpoint(), s3Config.getBucket(), reason);
    }

    MinioClient getS3Client() {
        return this.s3Client;
    }

    /**
     * Any build failure, such as a malformed endpoint, returns null instead of throwing, so a bad
     * S3 configuration cannot abort configure().
     */
    private MinioClient buildS3Client() {
        try {
            final MinioClient.Builder builder = MinioClient.builder();
            builder.endpoint(s3Config.getEndpoint());
            builder.region(s3Config.getRegion());
            builder.credentialsProvider(resolveCredentialsProvider(s3Config));
            final MinioClient client = builder.build();
            // Connect, write and read limits are 10 s, 30 s and 30 s, so an unreachable endpoint
            // fails each call within bounded time.
            client.setTimeout(CONNECT_TIMEOUT_MS, WRITE_TIMEOUT_MS, READ_TIMEOUT_MS);
            return client;
        } catch (Exception e) {
            logger.warn("Failed to build S3 client: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Resolves how to authenticate against the S3 reachability cache.
     *
     * <p>Static keys from the S3 config are used when both access and secret key
     * are set; otherwise a chain of AWS environment variables and IAM role
     * credentials is returned.</p>
     */
    static Provider resolveCredentialsProvider(PrioritizeRequest.S3Config s3Config) {
        final String accessKey = s3Config.getAccessKey();
        final String secretKey = s3Config.getSecretKey();

        // Both keys must be non-blank. A config with only one key falls through to the
        // environment/IAM chain instead of failing.
        if (StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey)) {
            logger.debug("Building S3 client with static credentials");
            return new StaticProvider(accessKey, secretKey, null);
        }

        // Without static keys, authenticate via AWS environment variables and/or
        // IAM role credentials.
        logger.debug("Building S3 client with AWS environment / IAM role credential provider chain");
        // The AWS environment variables are tried first, then IAM role credentials.
        return new ChainedProvider(new AwsEnvironmentProvider(), new IamAwsProvider(null, null));
    }

    private boolean uploadCacheEnabled(DotFileInfo dotFileInfo) {
        final Path localDotFilePath = dotFileInfo.toLocalDotFilePath();

        // Upload happens only when the local dot file path passes validation, so a file that was
        // never produced is not sent.
        return uploadCache && ValidationUtils.isValidPath(localDotFilePath);
    }

    public void uploadDotFile(DotFileInfo dotFileInfo) {
        if (!uploadCacheEnabled(dotFileInfo)) {
            logger.debug("Upload cache not enabled, skipping file upload");
            return;
        }

        // An S3 client, when present, takes precedence; if neither S3 nor cloud storage is set up,
        // the upload is silently skipped.
        if (s3Client != null) {
            s3Upload(dotFileInfo);
        } else if (cloudStorage) {
            cloudStorageUpload(dotFileInfo);
        }
    }

    public boolean downloadDotFile(DotFileInfo dotFileInfo) {
        if (!downloadCache) {
            logger.debug("Download cache not enabled, skipping dot file download");
            return false;
        }

        // The stat call runs before the download, so a missing object returns false without an
        // error. When an S3 client exists the cloud storage branch is never reached, even if the
        // object is absent.
        if (s3Client != null && s3ObjectExists(dotFileInfo)) {
            return s3Download(dotFileInfo);
        } else if (cloudStorage) {
            return cloudStorageDownload(dotFileInfo);
        }

        return false;
    }

    private boolean cloudStorageDownload(DotFileInfo dotFileInfo) {
        final String url = cloudStorageDownloadUrl();

        try {
            final RestTemplate restTemplate = new RestTemplate();
            final HttpHeaders headers = getAuthHeaders();
            final HttpEntity<String> httpEntity = new HttpEntity<>(headers);
            final Map<String, String> params = getDownloadParams(dotFileInfo);
            final ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class, params);
            final HttpStatusCode statusCode = response.getStatusCode();
            logger.debug("Cloud storage GET request => status code {}", statusCode);

            // Non-2xx responses usually surface as exceptions from RestTemplate and land in the
            // catch block; either way the method returns false and no local file is written.
            if (statusCode.is2xxSuccessful()) {
                final File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
                final String body = response.getBody();
                // A null body would write an empty file and still report success.
                FileUtils.writeStringToFile(localDotFile, body, StandardCharsets.UTF_8);
                return true;
            }
        } catch (Exception e) {
            logger.debug("Failed to download file via cloud storage API {} => {}", url, e.getMessage());
        }

        return false;
    }

    private HttpHeaders getAuthHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        // If jwtToken is null, the header value is "Bearer null".
        headers.add("Authorization", "Bearer " + jwtToken);
        return headers;
    }

    private Map<String, String> getDownloadParams(DotFileInfo dotFileInfo) {
        Map<String, String> params = new HashMap<>();

        params.put(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.put(VERSION, dotFileInfo.getGraphVersion());
        params.put(FILENAME, dotFileInfo.toDotFileName());

        return params;
    }

    private void cloudStorageUpload(DotFileInfo dotFileInfo) {
        final String url = cloudStorageUploadUrl();

        try {
            final RestTemplate restTemplate = new RestTemplate();
            final MultiValueMap<String, Object> params = getUploadParams(dotFileInfo);
            final HttpHeaders headers = getAuthHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            final HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(params, headers);

            final ResponseEntity<String> response =
                    restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);

            final HttpStatusCode statusCode = response.getStatusCode();
            logger.debug("POST request {} => status code {}", url, statusCode);

            if (statusCode.is2xxSuccessful()) {
                logger.debug("Uploaded file successfully {}", dotFileInfo);
            }
        } catch (Exception e) {
            logger.debug("Failed to upload file via cloud storage API {} => {}", url, e.getMessage());
        }
    }

    private MultiValueMap<String, Object> getUploadParams(DotFileInfo dotFileInfo) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.add(VERSION, dotFileInfo.getGraphVersion());
        params.add(FILENAME, dotFileInfo.toDotFileName());
        // The file part is read from disk when the request is sent, not when this map is built.
        params.add(FILE, new FileSystemResource(dotFileInfo.toLocalDotFilePath()));
        return params;
    }

    private String cloudStorageDownloadUrl() {
        final String baseUrl = serviceUrl.replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_DOWNLOAD_SUFFIX);

        // The query values are left as {language}, {version} and {filename} placeholders and
        // encoded here; RestTemplate fills them from the params map at request time, so the map
        // keys must match these names exactly.
        return UriComponentsBuilder
                .fromUriString(baseUrl)
                .queryParam(LANGUAGE, "{" + LANGUAGE + "}")
                .queryParam(VERSION, "{" + VERSION + "}")
                .queryParam(FILENAME, "{" + FILENAME + "}")
                .encode().toUriString();
    }

    private String cloudStorageUploadUrl() {
        return serviceUrl.replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_UPLOAD_SUFFIX);
    }

    private String getKey(DotFileInfo dotFileInfo) {
        final String keyPrefix = s3Config.getKeyPrefix();
        final String relativeDotPath = dotFileInfo.getRelativeDotPath().toString();

        // Example: prefix "cache" and relative path "java/1/a.dot" give "cache/java/1/a.dot". A
        // null prefix produces the literal text "null" in the key.
        return String.join(SLASH, keyPrefix, relativeDotPath);
    }

    private void s3Upload(DotFileInfo dotFileInfo) {
        try {
            final String key = getKey(dotFileInfo);
            final String dotFilePath = dotFileInfo.toLocalDotFilePath().toString();

            uploadDotFile(key, dotFilePath);
        } catch (Exception e) {
            logger.debug("Failed to upload file to S3 cache: {} => {}", dotFileInfo, e.getMessage());
        }
    }

    /**
     * This method assumes S3 has been configured; it throws if s3Client or s3Config is null, and
     * callers must handle the exception.
     */
    public void uploadDotFile(String key, String dotFilePath) throws Exception {
        final UploadObjectArgs.Builder builder = UploadObjectArgs.builder();
        builder.bucket(s3Config.getBucket());
        builder.object(key);
        builder.filename(dotFilePath);
        final UploadObjectArgs args = builder.build();

        s3Client.uploadObject(args);
    }

    private boolean s3Download(DotFileInfo dotFileInfo) {
        try {
            final String key = getKey(dotFileInfo);
            final String bucket = s3Config.getBucket();
            final GetObjectArgs getObjectArgs = GetObjectArgs.builder().bucket(bucket).object(key).build();
            final InputStream inputStream = s3Client.getObject(getObjectArgs);
            final File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();

            // The stream is not closed here after the copy.
            FileUtils.copyInputStreamToFile(inputStream, localDotFile);
            return true;
        } catch (Exception e) {
            logger.debug("Failed to download file from S3 cache: {} => {}", dotFileInfo, e.getMessage());
        }

        return false;
    }

    private boolean s3ObjectExists(DotFileInfo dotFileInfo) {
        final String key = getKey(dotFileInfo);
        return s3ObjectExists(key);
    }

    /**
     * Every failure, including network and permission errors, is reported as "not found", so
     * callers cannot tell a cache miss from an unreachable bucket.
     */
    public boolean s3ObjectExists(String key) {
        try {
            final String bucket = s3Config.getBucket();
            final StatObjectArgs statObjectArgs = StatObjectArgs.builder().bucket(bucket).object(key).build();
            final StatObjectResponse response = s3Client.statObject(statObjectArgs);
            logger.debug("MinIO S3 object status: {}", response.object());
            return true;
        } catch (Exception e) {
            logger.debug("Unable to stat S3 object {}: {}", key, e.getMessage());
            return false;
        }
    }

}
