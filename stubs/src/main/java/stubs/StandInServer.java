/*
 * Stand-in for the vulnerability service that the reachability program asks (which can't be had
 * here): a small HTTP server on this machine that answers from a JSON file given at its start.
 * The file maps a dependency sha1 to its vulnerabilities:
 *   { "<sha1>": [ { "name": "CVE-1", "vulnerableClasses": ["a.b.C"] } ] }
 * Start: java -jar stubs/target/stubs-1.0-SNAPSHOT-server.jar <file.json> [port]
 * and point the program at it with -s http://localhost:<port>/agent
 * It also stands in for the hosted cloud storage of the DOT graph cache, at the paths that the
 * program derives from that URL: it keeps in memory each file it is sent (multipart upload of
 * file, language, version, filename) and serves it back (download by language, version,
 * filename); a request without a Bearer token is refused.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.whitesource.agent.api.model.VulnerabilityInfo;

public class StandInServer {

    private static final String AGENT = "/agent";
    private static final String CACHE = "/api/v3.0/storage/reachability-cache";
    private static final String BEARER = "Bearer ";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Gson GSON = new Gson();

    private final Map<String, List<VulnerabilityInfo>> vulnerabilities;
    /**
     * Uploaded files are kept only in this map, so they are lost when this process stops, unlike
     * the hosted storage it imitates, which keeps them between runs.
     */
    private final Map<String, byte[]> cachedFiles = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer(Path vulnerabilitiesFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(vulnerabilitiesFile, StandardCharsets.UTF_8)) {
            vulnerabilities = GSON.fromJson(reader, new TypeToken<Map<String, List<VulnerabilityInfo>>>() {
            }.getType());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(AGENT + "/vulnerabilities", this::vulnerabilities);
        server.createContext(CACHE + "/upload", this::upload);
        server.createContext(CACHE + "/download", this::download);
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

    /**
     * POST multipart/form-data with the parts file, language, version and filename: keeps the file.
     */
    private void upload(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            respond(exchange, 400, "");
            return;
        }
        Map<String, String> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split unchanged
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find() && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        String key = cacheKey(parts);
        if (key == null || !parts.containsKey("file")) {
            respond(exchange, 400, "");
            return;
        }
        cachedFiles.put(key, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("Cloud storage: stored " + key + " (" + cachedFiles.get(key).length + " bytes)");
        respond(exchange, 200, "");
    }

    /**
     * GET ?language=&version=&filename=: the file kept under these names, or 404.
     */
    private void download(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = parameter.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        byte[] file = cachedFiles.get(String.valueOf(cacheKey(query)));
        System.out.println("Cloud storage: " + (file != null ? "served " : "has no ") + cacheKey(query));
        respond(exchange, file != null ? 200 : 404, file != null ? new String(file, StandardCharsets.UTF_8) : "");
    }

    private static String cacheKey(Map<String, String> names) {
        String language = names.get("language");
        String version = names.get("version");
        String filename = names.get("filename");
        return language == null || version == null || filename == null ? null : language + "/" + version + "/" + filename;
    }

    /**
     * Answers 401 when the request has no Bearer token; the program sends "Bearer null" when it
     * has none.
     */
    private static boolean refused(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith(BEARER)
                ? authorization.substring(BEARER.length()).trim() : "";
        if (!token.isEmpty() && !"null".equals(token)) {
            return false;
        }
        System.out.println("Cloud storage: refused " + exchange.getRequestURI().getPath() + " without a Bearer token");
        respond(exchange, 401, "");
        return true;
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
