package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.sun.net.httpserver.HttpServer;

import io.minio.errors.ErrorResponseException;
import io.minio.messages.ErrorResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;

import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The rules that CloudS3's access probes rest on.
 */
class CloudS3Test {

    @Test
    void rejectedUploadProbeDisablesUploadsButKeepsDownloads() throws Exception {
        S3Proxy s3Proxy = DotGraphCacheTest.startS3Proxy(new TransientNio2BlobStore());
        try {
            CloudS3 cloudS3 = new CloudS3();
            cloudS3.configure(DotGraphCacheTest.s3Configuration("http://localhost:" + s3Proxy.getPort(), "wrong secret"));
            assertFalse(cloudS3.isUploadCache());
            assertNotNull(cloudS3.getS3Client());
        } finally {
            s3Proxy.stop();
        }
    }

    @Test
    void aLaterConfigureWithoutS3DropsTheEarlierClient() throws Exception {
        S3Proxy s3Proxy = DotGraphCacheTest.startS3Proxy(new TransientNio2BlobStore());
        try {
            CloudS3 cloudS3 = new CloudS3();
            cloudS3.configure(DotGraphCacheTest.s3Configuration("http://localhost:" + s3Proxy.getPort(), DotGraphCacheTest.SECRET_KEY));
            assertNotNull(cloudS3.getS3Client());
            PrioritizeRequest.Configuration withoutS3 = new PrioritizeRequest.Configuration("org", "user", null);
            withoutS3.setS3Config(null);
            cloudS3.configure(withoutS3);
            assertNull(cloudS3.getS3Client());
        } finally {
            s3Proxy.stop();
        }
    }

    @Test
    void transientRejectionOfTheUploadProbeKeepsUploads() throws Exception {
        byte[] slowDown = "<Error><Code>SlowDown</Code><Message>Reduce your request rate.</Message></Error>"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer s3 = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s3.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(503, head ? -1 : slowDown.length);
            if (!head) {
                exchange.getResponseBody().write(slowDown);
            }
            exchange.close();
        });
        s3.start();
        try {
            CloudS3 cloudS3 = new CloudS3();
            cloudS3.configure(DotGraphCacheTest.s3Configuration("http://localhost:" + s3.getAddress().getPort(),
                    DotGraphCacheTest.SECRET_KEY));
            assertTrue(cloudS3.isUploadCache());
            assertNotNull(cloudS3.getS3Client());
        } finally {
            s3.stop(0);
        }
    }

    @Test
    void structuralFailureIsAnIoOrProviderFailureWithNoS3ResponseInTheCauseChain() {
        ErrorResponseException s3Response = new ErrorResponseException(
                new ErrorResponse("AccessDenied", "Access Denied.", "bucket", "key", "/bucket/key", null, null), null, null);
        assertTrue(CloudS3.isStructuralFailure(new RuntimeException(new UncheckedIOException(new IOException("refused")))));
        assertTrue(CloudS3.isStructuralFailure(new ProviderException("no credentials")));
        assertFalse(CloudS3.isStructuralFailure(new IllegalArgumentException("bad bucket name")));
        assertFalse(CloudS3.isStructuralFailure(new IOException("wrapped", s3Response)));
        assertFalse(CloudS3.isStructuralFailure(s3Response));

        // a cause loop ends the walk
        RuntimeException first = new RuntimeException();
        RuntimeException second = new RuntimeException(first);
        first.initCause(second);
        assertFalse(CloudS3.isStructuralFailure(first));
    }

    @Test
    @Tag("environment")
    void uploadCacheEnvironmentVariableTurnsUploadsOff() {
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org", "user", null);
        configuration.setS3Config(null);
        CloudS3 cloudS3 = new CloudS3();
        cloudS3.configure(configuration);
        assertFalse(cloudS3.isUploadCache());
    }
}
