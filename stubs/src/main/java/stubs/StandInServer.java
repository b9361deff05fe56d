/*
 * Stand-in for the vulnerability service that the reachability program asks (which can't be had
 * here): a small HTTP server on this machine that answers from a JSON file given at its start.
 * The file maps a dependency sha1 to its vulnerabilities:
 *   { "<sha1>": [ { "name": "CVE-1", "vulnerableClasses": ["a.b.C"] } ] }
 * Start: java -jar stubs/target/stubs-1.0-SNAPSHOT-server.jar <file.json> [port]
 * and point the program at it with -s http://localhost:<port>/agent
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.whitesource.agent.api.model.VulnerabilityInfo;

public class StandInServer {

    private static final String AGENT = "/agent";
    private static final Gson GSON = new Gson();

    private final Map<String, List<VulnerabilityInfo>> vulnerabilities;
    private final HttpServer server;

    public StandInServer(Path vulnerabilitiesFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(vulnerabilitiesFile, StandardCharsets.UTF_8)) {
            vulnerabilities = GSON.fromJson(reader, new TypeToken<Map<String, List<VulnerabilityInfo>>>() {
            }.getType());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(AGENT + "/vulnerabilities", this::vulnerabilities);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInServer <vulnerabilities.json> [port]");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        standIn.start();
        System.out.println("Stand-in service at " + standIn.serviceUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String serviceUrl() {
        return "http://localhost:" + server.getAddress().getPort() + AGENT;
    }

    /**
     * POST {"sha1s": [...]}: the vulnerabilities of each asked sha1 that the file lists.
     */
    private void vulnerabilities(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "");
            return;
        }
        JsonObject request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = GSON.fromJson(reader, JsonObject.class);
        }
        Map<String, List<VulnerabilityInfo>> answer = new HashMap<>();
        if (request != null && request.has("sha1s")) {
            request.getAsJsonArray("sha1s").forEach(sha1 -> {
                List<VulnerabilityInfo> found = vulnerabilities.get(sha1.getAsString());
                if (found != null) {
                    answer.put(sha1.getAsString(), found);
                }
            });
        }
        respond(exchange, 200, GSON.toJson(answer));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
