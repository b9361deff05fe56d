package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.java.JavaGraphRepository;
import com.soltavex.prioritize.java.JavaPrioritizeConfig;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.StandInServer;

/**
 * Each cache path of the Java graph repository: every run is a Spring context of its own with its
 * own local cache folder (java.io.tmpdir), against S3Proxy or the stand-in cloud storage.
 */
class DotGraphCacheTest {

    static final String BUCKET = "reachability";
    static final String KEY_PREFIX = "graphs";
    static final String ACCESS_KEY = "access";
    static final String SECRET_KEY = "secret";
    private static final ClassElement LIB_CLASS = new ClassElement(StandInServer.class.getName());

    @TempDir
    Path dir;
    private String tmpDir;
    private Dependency dependency;

    @BeforeEach
    void writeLibraryJar() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        Path jar = dir.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream in = StandInServer.class.getResourceAsStream("StandInServer.class")) {
            out.putNextEntry(new JarEntry("stubs/StandInServer.class"));
            in.transferTo(out);
        }
        dependency = Dependency.builder().sha1("abc123").coordinates(new Coordinates("lib", "g", "1.0"))
                .systemPath(jar.toString()).artifact(jar.toFile()).build();
    }

    @AfterEach
    void restoreTmpDir() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Gets the dependency's graph in a new Java context whose local cache is under dir/localDir,
     * checks that it holds the library's class, and returns the DOT repository for its counters.
     */
    private DotGraphRepository<ClassElement> run(String localDir, PrioritizeRequest.Configuration configuration) {
        System.setProperty("java.io.tmpdir", dir.resolve(localDir).toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JavaPrioritizeConfig.class)) {
            JavaGraphRepository graphRepository = context.getBean(JavaGraphRepository.class);
            graphRepository.configure(configuration);
            Graph<ClassElement> graph = graphRepository.get(dependency);
            assertTrue(graph.contains(LIB_CLASS));
            return graphRepository.getDotFileRepository();
        }
    }

    private static void assertCounts(int localHits, int globalHits, int misses, DotGraphRepository<?> repository) {
        assertEquals(localHits, repository.getLocalCacheHits(), "local cache hits");
        assertEquals(globalHits, repository.getGlobalCacheHits(), "global cache hits");
        assertEquals(misses, repository.getGlobalCacheMisses(), "global cache misses");
    }

    static PrioritizeRequest.Configuration s3Configuration(String endpoint, String secretKey) {
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", null);
        configuration.setS3Config(new PrioritizeRequest.S3Config() {
            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public String getRegion() {
                return "us-east-1";
            }

            @Override
            public String getBucket() {
                return BUCKET;
            }

            @Override
            public String getKeyPrefix() {
                return KEY_PREFIX;
            }

            @Override
            public String getAccessKey() {
                return ACCESS_KEY;
            }

            @Override
            public String getSecretKey() {
                return secretKey;
            }
        });
        return configuration;
    }

    /**
     * An S3 server on a free port of this machine with an empty bucket.
     */
    static S3Proxy startS3Proxy(TransientNio2BlobStore blobStore) throws Exception {
        blobStore.createContainer(BUCKET);
        S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://localhost:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
        s3Proxy.start();
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        return s3Proxy;
    }

    @Test
    void secondRunReusesTheLocalCache() {
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", null);
        configuration.setS3Config(null);
        assertCounts(0, 0, 1, run("local", configuration));
        assertCounts(1, 0, 0, run("local", configuration));
    }

    @Test
    void firstRunUploadsToS3AndARunWithAnEmptyLocalCacheDownloads() throws Exception {
        TransientNio2BlobStore blobStore = new TransientNio2BlobStore();
        S3Proxy s3Proxy = startS3Proxy(blobStore);
        try {
            PrioritizeRequest.Configuration configuration = s3Configuration("http://localhost:" + s3Proxy.getPort(), SECRET_KEY);
            assertCounts(0, 0, 1, run("first", configuration));
            assertTrue(blobStore.blobExists(BUCKET, KEY_PREFIX + "/java/1/abc123.dot"));
            assertCounts(0, 1, 0, run("second", configuration));
        } finally {
            s3Proxy.stop();
        }
    }

    @Test
    void firstRunUploadsToCloudStorageAndARunWithAnEmptyLocalCacheDownloads() throws Exception {
        Path vulnerabilities = Files.writeString(dir.resolve("vulnerabilities.json"), "{}");
        StandInServer standIn = new StandInServer(vulnerabilities, 0);
        standIn.start();
        try {
            PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", standIn.serviceUrl());
            configuration.setCloudStorage(true);
            configuration.setJwtToken("token");
            assertCounts(0, 0, 1, run("first", configuration));
            assertCounts(0, 1, 0, run("second", configuration));
        } finally {
            standIn.stop();
        }
    }

    @Test
    void unreachableS3EndpointBuildsTheGraphLocally() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        DotGraphRepository<ClassElement> repository = run("local", s3Configuration("http://localhost:" + freePort, SECRET_KEY));
        assertNull(repository.getCloudS3().getS3Client());
        assertCounts(0, 0, 1, repository);
    }
}
