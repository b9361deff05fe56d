package com.soltavex.prioritize.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;
import stubs.StandInServer;

/**
 * The program as a user runs it: a small Java project whose one class imports a class of a jar,
 * and a stand-in vulnerability service that knows two vulnerabilities of that jar.
 */
class MainTest {

    @TempDir
    Path dir;

    private StandInServer service;
    private String sha1;
    private String serviceUrl;

    @BeforeEach
    void setUp() throws IOException {
        sha1 = UUID.randomUUID().toString().replace("-", "");
        Path jar = buildLibraryJar();
        write("app/src/app/App.java", "package app;\nimport lib.Vulnerable;\n"
                + "public class App { void run() { new Vulnerable().run(); } }\n");
        write("request.json", "{\"orgToken\":\"org\",\"userKey\":\"user\",\"projects\":[{\"dependencies\":[{\"groupId\":\"g\","
                + "\"artifactId\":\"lib\",\"version\":\"1.0\",\"type\":\"jar\",\"sha1\":\"" + sha1 + "\",\"systemPath\":\""
                + jar.toString().replace("\\", "\\\\") + "\"}]}]}");
        write("vulns.json", "{\"" + sha1 + "\":[{\"name\":\"CVE-1\",\"vulnerableClasses\":[\"lib.Vulnerable\"]},"
                + "{\"name\":\"CVE-2\",\"vulnerableClasses\":[\"lib.Unused\"]},{\"name\":\"CVE-3\",\"vulnerableClasses\":[\"lib.Deep\"]}]}");
        service = new StandInServer(dir.resolve("vulns.json"), 0);
        service.start();
        serviceUrl = service.serviceUrl();
    }

    @AfterEach
    void tearDown() {
        service.stop();
    }

    @Test
    void analysesReachabilityAndWritesTheEnrichedRequest() throws IOException {
        assertEquals(0, run("-l", "Java"));

        JsonObject result = writtenDependency().getAsJsonObject("vulnerabilityAnalysisResult");
        assertEquals(sha1, result.get("matchValue").getAsString());
        JsonObject status = result.getAsJsonObject("vulnerableElementsStatus");
        assertEquals("SUCCESS", status.get("CVE-1").getAsString());
        assertEquals("SUCCESS", status.get("CVE-2").getAsString());
        JsonObject elements = result.getAsJsonObject("vulnerableElements");
        assertEquals(0, elements.getAsJsonArray("CVE-2").size());
        JsonObject reached = elements.getAsJsonArray("CVE-1").get(0).getAsJsonObject();
        assertEquals("lib.Vulnerable", reached.get("elementName").getAsString());
        JsonArray invocations = reached.getAsJsonArray("traces").get(0).getAsJsonObject().getAsJsonArray("codeInvocations");
        // the trace runs from the vulnerable class back to the application class
        assertEquals("lib.Vulnerable", invocations.get(0).getAsJsonObject().get("element").getAsString());
        JsonObject application = invocations.get(1).getAsJsonObject();
        assertEquals("app.App", application.get("element").getAsString());
        assertEquals("APPLICATION", application.get("invocationType").getAsString());
    }

    @Test
    void followsOnDemandImportsAndFullClassNames() throws IOException {
        Files.delete(dir.resolve("app/src/app/App.java"));
        write("app/src/app/Star.java", "package app;\nimport lib.*;\npublic class Star { void run() { new Vulnerable().run(); } }\n");
        write("app/src/app/Full.java", "package app;\npublic class Full { void run() { lib.Indirect.go(); } }\n");
        assertEquals(0, run("-l", "Java"));

        JsonObject elements = writtenDependency().getAsJsonObject("vulnerabilityAnalysisResult").getAsJsonObject("vulnerableElements");
        assertEquals(List.of("lib.Vulnerable", "app.Star"), trace(elements, "CVE-1"));
        assertEquals(List.of("lib.Deep", "lib.Indirect", "app.Full"), trace(elements, "CVE-3"));
    }

    @Test
    void retriesAServiceThatFailsAtFirst() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        HttpServer failingFirst = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failingFirst.createContext("/agent/vulnerabilities", exchange -> {
            byte[] answer = Files.readAllBytes(dir.resolve("vulns.json"));
            int status = calls.incrementAndGet() == 1 ? 503 : 200;
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            exchange.getResponseBody().write(status == 200 ? answer : new byte[0]);
            exchange.close();
        });
        failingFirst.start();
        try {
            serviceUrl = "http://localhost:" + failingFirst.getAddress().getPort() + "/agent";
            assertEquals(0, run("-l", "Java"));
        } finally {
            failingFirst.stop(0);
        }

        assertEquals(2, calls.get());
        JsonObject elements = writtenDependency().getAsJsonObject("vulnerabilityAnalysisResult").getAsJsonObject("vulnerableElements");
        assertEquals(List.of("lib.Vulnerable", "app.App"), trace(elements, "CVE-1"));
    }

    @Test
    void aVulnerabilityOfTwoDependenciesWithNoClassOfItsOwnTargetsTheClassesOfBoth() throws IOException {
        jar("lib.jar", "Vulnerable", "Helper");
        Path other = jar("other.jar", "Unused");
        String otherSha1 = sha1 + "0";
        write("app/src/app/App.java", "package app;\nimport lib.Unused;\nimport lib.Vulnerable;\n"
                + "public class App { void run() { new Vulnerable().run(); new Unused().count(); } }\n");
        write("request.json", Files.readString(dir.resolve("request.json")).replace("}]}]}", "},{\"groupId\":\"g\","
                + "\"artifactId\":\"other\",\"version\":\"1.0\",\"type\":\"jar\",\"sha1\":\"" + otherSha1 + "\",\"systemPath\":\""
                + other.toString().replace("\\", "\\\\") + "\"}]}]}"));
        String gone = "[{\"name\":\"CVE-9\",\"vulnerableClasses\":[\"lib.Gone\"]}]";
        write("vulns.json", "{\"" + sha1 + "\":" + gone + ",\"" + otherSha1 + "\":" + gone + "}");
        service.stop();
        service = new StandInServer(dir.resolve("vulns.json"), 0);
        service.start();
        serviceUrl = service.serviceUrl();
        assertEquals(0, run("-l", "Java"));

        Set<String> reached = new HashSet<>();
        writtenDependency().getAsJsonObject("vulnerabilityAnalysisResult").getAsJsonObject("vulnerableElements")
                .getAsJsonArray("CVE-9").forEach(element -> reached.add(element.getAsJsonObject().get("elementName").getAsString()));
        assertTrue(reached.containsAll(Set.of("lib.Vulnerable", "lib.Unused")), reached.toString());
    }

    @Test
    void skipsALanguageWithoutAnalysis() throws IOException {
        assertEquals(0, run("-l", "Cpp"));

        JsonObject dependency = writtenDependency();
        assertEquals(sha1, dependency.get("sha1").getAsString());
        assertFalse(dependency.has("vulnerabilityAnalysisResult"));
    }

    @Test
    void exitsWithOneWhenTheRequestCannotBeRead() throws IOException {
        write("request.json", "null");
        assertEquals(1, run());
        Files.delete(dir.resolve("request.json"));
        assertEquals(1, run());
    }

    @Test
    void printsItsOptions() {
        StringWriter out = new StringWriter();
        CommandLine commandLine = new CommandLine(new Main());
        commandLine.setOut(new PrintWriter(out));
        assertEquals(0, commandLine.execute("--help"));
        assertTrue(out.toString().contains("--updateRequest"));
        assertTrue(out.toString().contains("--cloudStorage"));
    }

    private int run(String... extra) {
        String[] args = {"-r", dir.resolve("request.json").toString(), "-d", dir.resolve("app").toString(),
                "-o", dir.resolve("out").toString(), "-s", serviceUrl};
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        CommandLine commandLine = new CommandLine(new Main());
        commandLine.setErr(new PrintWriter(new StringWriter()));
        return commandLine.execute(all);
    }

    private static List<String> trace(JsonObject elements, String vulnerability) {
        JsonArray invocations = elements.getAsJsonArray(vulnerability).get(0).getAsJsonObject().getAsJsonArray("traces")
                .get(0).getAsJsonObject().getAsJsonArray("codeInvocations");
        List<String> trace = new ArrayList<>();
        invocations.forEach(invocation -> trace.add(invocation.getAsJsonObject().get("element").getAsString()));
        return trace;
    }

    private JsonObject writtenDependency() throws IOException {
        JsonObject written = JsonParser.parseString(Files.readString(dir.resolve("out/update-request.txt"))).getAsJsonObject();
        return written.getAsJsonArray("projects").get(0).getAsJsonObject()
                .getAsJsonArray("dependencies").get(0).getAsJsonObject();
    }

    /**
     * lib.Vulnerable uses lib.Helper, lib.Indirect uses lib.Deep; lib.Unused stands alone.
     */
    private Path buildLibraryJar() throws IOException {
        Path src = write("lib/src/lib/Vulnerable.java", "package lib;\npublic class Vulnerable { public String run() { return Helper.value(); } }\n");
        write("lib/src/lib/Helper.java", "package lib;\npublic class Helper { public static String value() { return \"x\"; } }\n");
        write("lib/src/lib/Unused.java", "package lib;\npublic class Unused { public int count() { return 1; } }\n");
        write("lib/src/lib/Indirect.java", "package lib;\npublic class Indirect { public static void go() { new Deep().run(); } }\n");
        write("lib/src/lib/Deep.java", "package lib;\npublic class Deep { public void run() { } }\n");
        Path classes = Files.createDirectories(dir.resolve("lib/classes"));
        int compiled = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                src.toString(), src.resolveSibling("Helper.java").toString(), src.resolveSibling("Unused.java").toString(),
                src.resolveSibling("Indirect.java").toString(), src.resolveSibling("Deep.java").toString());
        assertEquals(0, compiled);
        return jar("lib.jar", "Vulnerable", "Helper", "Unused", "Indirect", "Deep");
    }

    /** A jar of the named classes of package lib, compiled by buildLibraryJar. */
    private Path jar(String jarName, String... names) throws IOException {
        Path jar = dir.resolve(jarName);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String name : names) {
                out.putNextEntry(new JarEntry("lib/" + name + ".class"));
                Files.copy(dir.resolve("lib/classes/lib/" + name + ".class"), (OutputStream) out);
                out.closeEntry();
            }
        }
        return jar;
    }

    private Path write(String relative, String content) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
