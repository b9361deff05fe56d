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
import io.minio.messages.ErrorResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.ProviderException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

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
     * Object name (under the key prefix) used by the upload and download access probes.
     * The upload probe writes and then removes it; the download probe stats it.
     */
    private static final String ACCESS_PROBE_OBJECT = ".reachability-access-probe.dot";

    private static final long CONNECT_TIMEOUT_MS = 1000 * 10;
    private static final long WRITE_TIMEOUT_MS = 1000 * 30;
    private static final long READ_TIMEOUT_MS = 1000 * 30;

    /**
     * Timeouts for the HTTP client used by the IAM credential provider, see
     * {@link #credentialHttpClient()}.
     */
    private static final long CRED_CONNECT_TIMEOUT_MS = 1000 * 5;
    private static final long CRED_RW_TIMEOUT_MS = 1000 * 10;

    private static final String HTTPS_REGEX = "^https://";
    private static final String AGENT_REGEX = "/agent$";
    private static final String HTTPS_API_PREFIX = "https://api-";

    private static final String FILE = "file";
    private static final String LANGUAGE = "language";
    private static final String VERSION = "version";
    private static final String FILENAME = "filename";

    // endpoints
    private static final String CLOUD_STORAGE_DOWNLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/download";
    private static final String CLOUD_STORAGE_UPLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/upload";

    /**
     * S3 error codes treated as transient when the upload probe is rejected; such a rejection
     * does not disable uploads. A 5xx HTTP status on the probe response is also treated as transient.
     */
    private static final Set<String> RETRYABLE_ERROR_CODES = Set.of("ExpiredToken", "TokenRefreshRequired",
            "RequestTimeTooSkewed", "RequestTimeout");

    /**
     * These fields are reset by each configure call. uploadCache can later be set to false by a
     * rejected upload probe.
     */
    private boolean uploadCache;
    private boolean downloadCache;
    private String serviceUrl;
    private String jwtToken;
    private boolean cloudStorage;
    private PrioritizeRequest.S3Config s3Config;

    /**
     * This stays null unless S3 caching is configured, the client builds, and neither probe
     * reports a structural failure.
     */
    private MinioClient s3Client;

    public void configure(PrioritizeRequest.Configuration configuration) {
        // The order matters. configS3Client reads uploadCache, downloadCache, cloudStorage and
        // s3Config, so all of them must be assigned first.
        this.uploadCache = configUploadCache(configuration);
        this.downloadCache = configDownloadCache(configuration);
        this.serviceUrl = configuration.getServiceUrl();
        this.jwtToken = configuration.getJwtToken();
        this.cloudStorage = configCloudStorage(configuration);
        this.s3Config = configuration.getS3Config();
        this.s3Client = null;
        configS3Client();
    }

    private boolean configCloudStorage(PrioritizeRequest.Configuration configuration) {
        String cloudStorageEnv = ConfigUtils.cloudStorageEnv();
        // A non-blank environment value overrides the request configuration. Any value other than
        // "true" (case-insensitive) parses as false.
        if (StringUtils.isNotBlank(cloudStorageEnv)) {
            return Boolean.parseBoolean(cloudStorageEnv);
        }
        return configuration.isCloudStorage();
    }

    private boolean configDownloadCache(PrioritizeRequest.Configuration configuration) {
        String downloadCache = ConfigUtils.downloadCache();
        if (StringUtils.isNotBlank(downloadCache)) {
            return Boolean.parseBoolean(downloadCache);
        }
        return configuration.isDownloadCache();
    }

    private boolean configUploadCache(PrioritizeRequest.Configuration configuration) {
        String uploadCache = ConfigUtils.uploadCache();
        if (StringUtils.isNotBlank(uploadCache)) {
            return Boolean.parseBoolean(uploadCache);
        }
        return configuration.isUploadCache();
    }

    private void configS3Client() {
        if (!s3CachingConfigured()) {
            return;
        }
        MinioClient client = buildS3Client();
        if (client == null) {
            logCacheUnavailable("the S3 client could not be built; cache uploads/downloads will be skipped. "
                    + "Verify the endpoint, region, and credentials (static keys, AWS env vars, or IAM role)");
            return;
        }
        // Probes run once, at configure time. A non-structural probe failure still installs the
        // client.
        if (hasStructuralAccessFailure(client)) {
            logger.warn("Disabling the S3 reachability cache for this run: it is structurally unreachable "
                    + "(credentials could not be acquired, or the endpoint is unreachable). Dependency graphs "
                    + "will be rebuilt locally. Verify the endpoint/region/credentials (static keys, AWS env "
                    + "vars, or IAM role).");
            return;
        }
        this.s3Client = client;
    }

    /**
     * Runs the upload-access probe and, unless it already reported a structural failure, the
     * download-access probe. A structural failure on either means the S3 client is not used
     * for this run.
     */
    private boolean hasStructuralAccessFailure(MinioClient client) {
        // The probes are joined with short-circuit OR. If the upload probe reports a structural
        // failure, the download probe does not run.
        return probeUploadAccess(client) || probeDownloadAccess(client);
    }

    /**
     * Upload-access probe: writes a zero-byte probe object and removes it again on success.
     * <p>
     * An S3 error response disables only uploads, unless it is transient
     * ({@link #disableUploadsAfterRejectedProbe}).
     *
     * @return true if the cache should be disabled for the run (structural failure); false otherwise
     */
    private boolean probeUploadAccess(MinioClient client) {
        if (!uploadCache) {
            return false;
        }
        // The probe key is the key prefix and the probe object name joined with "/". For example,
        // prefix "cache" gives "cache/.reachability-access-probe.dot".
        String probeKey = String.join(SLASH, s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            PutObjectArgs putArgs = PutObjectArgs.builder().bucket(s3Config.getBucket()).object(probeKey)
                    .stream(new ByteArrayInputStream(new byte[0]), 0, -1).build();
            client.putObject(putArgs);
            logger.info("S3 reachability cache upload probe succeeded (endpoint={}, bucket={}).", s3Config.getEndpoint(),
                    s3Config.getBucket());
            // The probe object is removed only after a successful put, and the removal cannot
            // change the result.
            removeProbeObject(client, probeKey);
            return false;
        } catch (ErrorResponseException e) {
            disableUploadsAfterRejectedProbe(e);
            return false;
        } catch (Exception e) {
            boolean structural = isStructuralFailure(e);
            logger.warn("S3 reachability cache upload probe failed (endpoint={}, bucket={}): {}.{}", s3Config.getEndpoint(),
                    s3Config.getBucket(), e.getMessage(), structural ? " Cache will be disabled for this run."
                            : " Uploads will still be attempted; verify s3:PutObject on the key prefix and the endpoint/region/credentials.");
            return structural;
        }
    }

    /**
     * A transient rejection (retryable code or any 5xx HTTP status) leaves uploads enabled;
     * anything else disables uploads for the run.
     */
    private void disableUploadsAfterRejectedProbe(ErrorResponseException e) {
        if (isTransient(e)) {
            logger.warn(
                    "S3 reachability cache upload probe got a retryable error (endpoint={}, bucket={}): {}. Uploads will still be attempted.",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage());
            return;
        }
        // This affects only the current configuration. The next configure call re-reads the
        // setting.
        uploadCache = false;
        logger.warn(
                "Disabling S3 reachability cache uploads for this run: the bucket rejected the upload probe (endpoint={}, bucket={}): {}. Downloads are unaffected. Grant s3:PutObject on {}/* if uploads are wanted, or set MEND_SCA_REACHABILITY_UPLOAD_CACHE=false to stop probing.",
                s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage(), s3Config.getKeyPrefix());
    }

    /**
     * True if the HTTP status is 5xx or the {@linkplain io.minio.messages.ErrorResponse#code() error code}
     * is in {@link #RETRYABLE_ERROR_CODES}.
     */
    private static boolean isTransient(ErrorResponseException e) {
        // Any 5xx status is transient, whatever the error code.
        if (e.response() != null && e.response().code() >= 500) {
            return true;
        }
        ErrorResponse error = e.errorResponse();
        return error != null && RETRYABLE_ERROR_CODES.contains(error.code());
    }

    /**
     * Download-access probe: stats the probe object. Any S3 error response (e.g. a missing object)
     * means the bucket was reached, so downloads proceed; only a structural failure
     * ({@link #isStructuralFailure}) disables the cache. This does not change {@code downloadCache}.
     *
     * @return true if the cache should be disabled for the run (structural failure); false otherwise
     */
    private boolean probeDownloadAccess(MinioClient client) {
        if (!downloadCache) {
            return false;
        }
        String probeKey = String.join(SLASH, s3Config.getKeyPrefix(), ACCESS_PROBE_OBJECT);
        try {
            StatObjectArgs args = StatObjectArgs.builder().bucket(s3Config.getBucket()).object(probeKey).build();
            // The object is usually absent. The expected not-found response is handled by the
            // ErrorResponseException branch below.
            client.statObject(args);
            logger.info("S3 reachability cache download probe succeeded (endpoint={}, bucket={}).",
                    s3Config.getEndpoint(), s3Config.getBucket());
            return false;
        } catch (ErrorResponseException e) {
            logger.debug(
                    "S3 reachability cache download probe reached the bucket (endpoint={}, bucket={}) and got {}; "
                            + "downloads will proceed.",
                    s3Config.getEndpoint(), s3Config.getBucket(),
                    e.errorResponse() != null ? e.errorResponse().code() : e.getMessage());
            return false;
        } catch (Exception e) {
            boolean structural = isStructuralFailure(e);
            logger.warn(
                    "S3 reachability cache download probe could not reach the cache (endpoint={}, bucket={}): {}.{}",
                    s3Config.getEndpoint(), s3Config.getBucket(), e.getMessage(),
                    structural ? " Cache will be disabled for this run."
                            : " Downloads will still be attempted; verify the endpoint/region/credentials.");
            return structural;
        }
    }

    /** Best-effort delete of the access probe object. Failure is debug-only and never changes the probe outcome. */
    private void removeProbeObject(MinioClient client, String probeKey) {
        try {
            RemoveObjectArgs removeArgs = RemoveObjectArgs.builder().bucket(s3Config.getBucket()).object(probeKey).build();
            client.removeObject(removeArgs);
        } catch (Exception e) {
            logger.debug("Failed to clean up S3 access-probe object {}: {}", probeKey, e.getMessage());
        }
    }

    /**
     * The checks run in order, and cloudStorage takes priority over direct S3. s3Config is
     * null-checked before any of its getters are used.
     */
    private boolean s3CachingConfigured() {
        if (cloudStorage) {
            logger.info("Reachability cache: Mend-hosted cloud storage service; not using direct S3.");
            return false;
        }
        if (!cachingRequested()) {
            logger.info("Reachability cache: disabled; dependency graphs will be built locally.");
            return false;
        }
        if (s3Config == null) {
            logger.warn("S3 reachability cache is requested (uploadCache/downloadCache) but no S3 configuration "
                    + "was provided; cache uploads/downloads will be skipped.");
            return false;
        }
        if (StringUtils.isBlank(s3Config.getBucket())) {
            logger.info("Reachability cache: off -- no bucket configured. Dependency graphs will be built locally and "
                    + "not cached. Set REACHABILITY_AWS_S3_BUCKET to a bucket you own, or "
                    + "MEND_SCA_REACHABILITY_CACHE=true to use the Mend-hosted cache.");
            return false;
        }
        logger.info("Reachability cache: direct S3 (endpoint={}, bucket={}, keyPrefix={}).", s3Config.getEndpoint(),
                s3Config.getBucket(), s3Config.getKeyPrefix());
        return true;
    }

    /** True iff the user asked for uploads or downloads to the S3 cache. */
    private boolean cachingRequested() {
        return uploadCache || downloadCache;
    }

    private void logCacheUnavailable(String reason) {
        // Call this only after s3Config has been checked as non-null.
        logger.warn("S3 reachability cache is configured (endpoint={}, bucket={}) but {}.", s3Config.getEndpoint(),
                s3Config.getBucket(), reason);
    }

    MinioClient getS3Client() {
        return s3Client;
    }

    boolean isUploadCache() {
        return uploadCache;
    }

    private MinioClient buildS3Client() {
        try {
            MinioClient.Builder builder = MinioClient.builder();
            builder.endpoint(s3Config.getEndpoint());
            builder.region(s3Config.getRegion());

            // Static keys if configured; otherwise AWS environment variables, then the IAM role.
            builder.credentialsProvider(resolveCredentialsProvider(s3Config));

            MinioClient client = builder.build();
            // The timeouts are in milliseconds: 10 s to connect and 30 s to read or write.
            client.setTimeout(CONNECT_TIMEOUT_MS, WRITE_TIMEOUT_MS, READ_TIMEOUT_MS);
            return client;
        } catch (Exception e) {
            logger.warn("Failed to build S3 client: {}", e.getMessage());
            // Any build failure, such as a malformed endpoint, is turned into null so that
            // configS3Client can skip the client.
            return null;
        }
    }

    /**
     * True when the cause chain contains a {@link ProviderException} or {@link IOException} but no
     * {@link ErrorResponseException}, i.e. the failure happened before any S3 response was received
     * (credentials could not be acquired, or the endpoint could not be reached).
     */
    static boolean isStructuralFailure(Throwable t) {
        boolean sawHttpResponse = false;
        boolean sawStructural = false;
        int depth = 0;
        // The walk stops after 20 causes, so a cycle in the cause chain cannot loop forever.
        for (Throwable cause = t; cause != null && depth < 20; cause = cause.getCause(), depth++) {
            // An S3 response anywhere in the chain rules out a structural failure, even when an
            // IOException is also present.
            if (cause instanceof ErrorResponseException) {
                sawHttpResponse = true;
            } else if (cause instanceof ProviderException || cause instanceof IOException) {
                sawStructural = true;
            }
        }
        // An S3 error response anywhere in the chain means the endpoint was reached.
        return sawStructural && !sawHttpResponse;
    }

    /**
     * The HTTP client for the IAM credential round-trip ({@code IamAwsProvider}), with bounded
     * connect, read and write timeouts and restricted to HTTP/1.1.
     */
    static OkHttpClient credentialHttpClient() {
        // These bounded timeouts stop a slow or absent credential endpoint from stalling
        // configure.
        return new OkHttpClient.Builder().connectTimeout(CRED_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(CRED_RW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(CRED_RW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
    }

    /**
     * Resolve the S3 {@link Provider}. A configured {@code accessKey} <em>and</em> {@code secretKey}
     * pair yields a {@link StaticProvider}; otherwise a {@link ChainedProvider} of
     * {@link AwsEnvironmentProvider} followed by {@link IamAwsProvider} is used.
     */
    static Provider resolveCredentialsProvider(PrioritizeRequest.S3Config s3Config) {
        String accessKey = s3Config.getAccessKey();
        String secretKey = s3Config.getSecretKey();
        // Both keys must be non-blank. If only one is set, the code falls back to the provider
        // chain.
        if (StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey)) {
            logger.debug("Building S3 client with static credentials");
            // The session token is null, so only permanent key pairs are supported here.
            return new StaticProvider(accessKey, secretKey, null);
        }
        logger.debug("Building S3 client with AWS environment / IAM role credential provider chain");
        // Env first; IAM role second.
        return new ChainedProvider(new AwsEnvironmentProvider(), new IamAwsProvider(null, credentialHttpClient()));
    }

    private boolean uploadCacheEnabled(DotFileInfo dotFileInfo) {
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        // Uploads are attempted only for a valid local DOT path.
        return this.uploadCache && ValidationUtils.isValidPath(localDotFilePath);
    }

    /**
     * Upload DOT file (graph) to cloud storage provider {@link PrioritizeRequest.S3Config} or {@link CloudS3} storage
     *
     * @param dotFileInfo dot file info instance
     */
    public void uploadDotFile(DotFileInfo dotFileInfo) {
        if (!uploadCacheEnabled(dotFileInfo)) {
            logger.debug("Upload cache not enabled, skipping file upload");
            return;
        }
        if (this.s3Client != null) {
            s3Upload(dotFileInfo);
        } else if (cloudStorage) {
            cloudStorageUpload(dotFileInfo);
        }
    }

    /**
     * Download DOT file (graph) from cloud storage provider {@link PrioritizeRequest.S3Config} or {@link CloudS3} storage
     *
     * @param dotFileInfo dot file info instance
     * @return true if download was successful
     */
    public boolean downloadDotFile(DotFileInfo dotFileInfo) {
        if (!downloadCache) {
            logger.debug("Download cache not enabled, skipping dot file download");
            return false;
        }
        // The object is checked with a stat before the get. If the stat fails for any reason, the
        // code falls back to cloud storage only when cloudStorage is true, which cannot happen
        // while s3Client is set.
        if (this.s3Client != null && s3ObjectExists(dotFileInfo)) {
            return s3Download(dotFileInfo);
        } else if (cloudStorage) {
            return cloudStorageDownload(dotFileInfo);
        }
        return false;
    }

    /**
     * Download cached file from cloud storage
     *
     * @param dotFileInfo dot file info
     * @return download was a success
     */
    private boolean cloudStorageDownload(DotFileInfo dotFileInfo) {
        String url = cloudStorageDownloadUrl();
        try {
            RestTemplate restTemplate = new RestTemplate();

            // Set up the headers
            HttpHeaders headers = getAuthHeaders();
            HttpEntity<String> httpEntity = new HttpEntity<>(headers);

            // Set up the query parameters
            Map<String, String> params = getDownloadParams(dotFileInfo);

            // Send the GET request
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class, params);

            HttpStatusCode statusCode = response.getStatusCode();
            logger.debug("Cloud storage GET request => status code {}", statusCode);

            // Non-2xx statuses usually arrive as exceptions from RestTemplate, so they are caught
            // below.
            if (!statusCode.is2xxSuccessful()) {
                return false;
            }

            // write to a dot file
            File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
            String body = response.getBody();
            // A null body writes an empty file, and the method still returns true.
            FileUtils.writeStringToFile(localDotFile, body, StandardCharsets.UTF_8);

            // downloaded successfully
            return true;
        } catch (Exception e) {
            // Failures are logged only at debug level and reported as false, so the caller
            // rebuilds the graph.
            logger.debug("Failed to download file via cloud storage API {} => {}", url, e.getMessage());
        }
        return false;
    }

    private HttpHeaders getAuthHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + this.jwtToken);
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
        String url = cloudStorageUploadUrl();
        try {
            RestTemplate restTemplate = new RestTemplate();
            MultiValueMap<String, Object> params = getUploadParams(dotFileInfo);

            // Set up the headers
            HttpHeaders headers = getAuthHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // send post request with file form data
            HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(params, headers);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
            HttpStatusCode statusCode = response.getStatusCode();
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
        // file
        params.add(FILE, new FileSystemResource(dotFileInfo.toLocalDotFilePath()));
        return params;
    }

    private String cloudStorageDownloadUrl() {
        // "https://" becomes "https://api-" and a trailing "/agent" becomes the download path
        String baseUrl = serviceUrl.replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX).replaceAll(AGENT_REGEX,
                CLOUD_STORAGE_DOWNLOAD_SUFFIX);
        return UriComponentsBuilder.fromUriString(baseUrl).queryParam(LANGUAGE, "{" + LANGUAGE + "}")
                .queryParam(VERSION, "{" + VERSION + "}").queryParam(FILENAME, "{" + FILENAME + "}").encode().toUriString();
    }

    private String cloudStorageUploadUrl() {
        // "https://" becomes "https://api-" and a trailing "/agent" becomes the upload path
        return serviceUrl.replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX).replaceAll(AGENT_REGEX, CLOUD_STORAGE_UPLOAD_SUFFIX);
    }

    private String getKey(DotFileInfo dotFileInfo) {
        String keyPrefix = this.s3Config.getKeyPrefix();
        String relativeDotPath = dotFileInfo.getRelativeDotPath().toString();
        // The key is the key prefix and the relative DOT path joined with "/". For example,
        // "cache" and "java/x.dot" give "cache/java/x.dot".
        return String.join(SLASH, keyPrefix, relativeDotPath);
    }

    private void s3Upload(DotFileInfo dotFileInfo) {
        try {
            String key = getKey(dotFileInfo);
            String dotFilePath = dotFileInfo.toLocalDotFilePath().toString();
            uploadDotFile(key, dotFilePath);
        } catch (Exception e) {
            logger.debug("Failed to upload file to S3 cache: {} => {}", dotFileInfo, e.getMessage());
        }
    }

    /**
     * This requires a non-null s3Client. The public overload is reached internally only through
     * s3Upload, which checks for that.
     */
    public void uploadDotFile(String key, String dotFilePath) throws Exception {
        UploadObjectArgs.Builder builder = UploadObjectArgs.builder();
        builder.bucket(this.s3Config.getBucket());
        builder.object(key);
        builder.filename(dotFilePath);
        UploadObjectArgs args = builder.build();
        s3Client.uploadObject(args);
    }

    private boolean s3Download(DotFileInfo dotFileInfo) {
        try {
            String key = getKey(dotFileInfo);
            String bucket = s3Config.getBucket();
            GetObjectArgs getObjectArgs = GetObjectArgs.builder().bucket(bucket).object(key).build();
            // The stream is not closed here.
            InputStream inputStream = s3Client.getObject(getObjectArgs);
            File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
            FileUtils.copyInputStreamToFile(inputStream, localDotFile);
            return true;
        } catch (Exception e) {
            logger.debug("Failed to download file from S3 cache: {} => {}", dotFileInfo, e.getMessage());
        }
        return false;
    }

    private boolean s3ObjectExists(DotFileInfo dotFileInfo) {
        String key = getKey(dotFileInfo);
        return s3ObjectExists(key);
    }

    public boolean s3ObjectExists(String key) {
        try {
            String bucket = s3Config.getBucket();
            StatObjectArgs statObjectArgs = StatObjectArgs.builder().bucket(bucket).object(key).build();
            StatObjectResponse response = s3Client.statObject(statObjectArgs);
            logger.debug("MinIO S3 object status: {}", response.object());
            return true;
        } catch (Exception e) {
            logger.debug("Unable to stat S3 object {}: {}", key, e.getMessage());
        }
        return false;
    }

}
