/*
 * Stand-in for the package registry that apac talks to, written for this project (the real
 * registry can't be had). It serves the five endpoints apac calls over HTTPS on localhost and keeps
 * the published package zips in a folder it is given.
 */
package com.jalsalix.apacregistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.yaml.snakeyaml.Yaml;

/**
 * HTTPS registry serving {@code searchPackages}, {@code listVersions}, {@code getPackage},
 * {@code downloadPackage} and {@code publishPackage}. Packages are stored as
 * {@code <storeDir>/<name>/<version>.zip}; their metadata is read from the zip's root
 * {@code package.yaml}. A self-signed key for {@code localhost} / {@code 127.0.0.1} is made
 * at start with the JDK's keytool, and the matching trust store is written for apac's JVM.
 */
public final class RegistryServer {

    /** Password of the written trust store (and of the key store made at start). */
    public static final String STORE_PASSWORD = "changeit";

    /** Search results are capped at this many rows; more set {@code truncated}. */
    private static final int SEARCH_CAP = 200;

    private static final Pattern NAME = Pattern.compile("^[a-z][a-z0-9_]{0,63}$");
    private static final Pattern VERSION = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");

    private final Path storeDir;
    private final String publishKey;
    private final HttpsServer server;

    private RegistryServer(Path storeDir, String publishKey, HttpsServer server) {
        this.storeDir = storeDir;
        this.publishKey = publishKey;
        this.server = server;
    }

    /**
     * Runs the stand-in until the process is stopped.
     * Arguments: {@code <store-dir> <port> <publish-key> <trust-store-out>}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java -jar apac-registry.jar <store-dir> <port> <publish-key> <trust-store-out>");
            System.exit(1);
        }
        RegistryServer s = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2], Path.of(args[3]));
        System.out.println("registry stand-in at https://localhost:" + s.port()
                + " (trust store " + args[3] + ", password " + STORE_PASSWORD + ")");
    }

    /**
     * Makes a fresh self-signed key, writes its certificate to {@code trustStore} (PKCS12) and
     * starts serving on {@code localhost:port} (0 picks a free port).
     */
    public static RegistryServer start(Path storeDir, int port, String publishKey, Path trustStore)
            throws Exception {
        Files.createDirectories(storeDir);
        KeyStore keys = makeSelfSignedKey();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("apac-registry", keys.getCertificate("apac-registry"));
        try (var out = Files.newOutputStream(trustStore)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        RegistryServer registry = new RegistryServer(storeDir, publishKey, server);
        server.createContext("/", registry::handle);
        server.start();
        return registry;
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving at once. */
    public void stop() {
        server.stop(0);
    }

    /** Runs keytool for a key pair whose certificate names localhost and 127.0.0.1. */
    private static KeyStore makeSelfSignedKey() throws Exception {
        Path dir = Files.createTempDirectory("apac-registry");
        Path file = dir.resolve("key.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "apac-registry",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        Files.delete(file);
        Files.delete(dir);
        return keys;
    }

    // ---- Request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestURI().getPath()) {
                case "/searchPackages":  search(ex, q.getOrDefault("q", "")); break;
                case "/listVersions":    listVersions(ex, name(q)); break;
                case "/getPackage":      getPackage(ex, name(q), version(q)); break;
                case "/downloadPackage": download(ex, name(q), version(q)); break;
                case "/publishPackage":  publish(ex); break;
                default: throw new Failure(404, "not_found", "no such endpoint: " + ex.getRequestURI().getPath());
            }
        } catch (Failure f) {
            send(ex, f.status, errorBody(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, errorBody("internal_error", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void search(HttpExchange ex, String query) throws IOException {
        String needle = query.toLowerCase();
        JsonArray rows = new JsonArray();
        boolean truncated = false;
        for (String name : packageNames()) {
            List<String> versions = versions(name);
            if (versions.isEmpty()) continue;
            String latest = versions.get(0);
            Map<String, Object> m = manifest(name, latest);
            String description = text(m.get("description"));
            boolean hit = name.contains(needle) || description.toLowerCase().contains(needle)
                    || (m.get("keywords") instanceof List<?> kw
                        && kw.stream().anyMatch(k -> String.valueOf(k).contains(needle)));
            if (!hit) continue;
            if (rows.size() == SEARCH_CAP) {
                truncated = true;
                break;
            }
            JsonObject row = new JsonObject();
            row.addProperty("name", name);
            row.addProperty("latest", latest);
            row.addProperty("type", text(m.get("type")));
            row.addProperty("description", description);
            row.addProperty("status", "normal");
            rows.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("packages", rows);
        body.addProperty("truncated", truncated);
        send(ex, 200, body);
    }

    private void listVersions(HttpExchange ex, String name) throws IOException {
        List<String> versions = versions(name);
        if (versions.isEmpty()) throw new Failure(404, "not_found", "package not found: " + name);
        JsonArray rows = new JsonArray();
        for (String v : versions) {
            JsonObject row = new JsonObject();
            row.addProperty("version", v);
            row.addProperty("status", "ACTIVE");
            rows.add(row);
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("latest", versions.get(0));
        body.add("versions", rows);
        send(ex, 200, body);
    }

    private void getPackage(HttpExchange ex, String name, String version) throws IOException {
        Map<String, Object> m = manifest(name, version);
        JsonObject body = new JsonObject();
        for (String key : List.of("name", "version", "description", "license", "author",
                "authorEmail", "type", "repository", "homepage")) {
            if (m.get(key) != null) body.addProperty(key, text(m.get(key)));
        }
        if (m.get("keywords") instanceof List<?> kw) {
            JsonArray arr = new JsonArray();
            kw.forEach(k -> arr.add(String.valueOf(k)));
            body.add("keywords", arr);
        }
        JsonObject deps = new JsonObject();
        if (m.get("dependencies") instanceof Map<?, ?> dm) {
            dm.forEach((k, v) -> deps.addProperty(String.valueOf(k), String.valueOf(v)));
        }
        body.add("dependencies", deps);
        body.addProperty("status", "ACTIVE");
        body.addProperty("publishedAt", Files.getLastModifiedTime(zipPath(name, version)).toString());
        send(ex, 200, body);
    }

    private void download(HttpExchange ex, String name, String version) throws IOException {
        byte[] zip = Files.readAllBytes(existingZip(name, version));
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, zip.length);
        ex.getResponseBody().write(zip);
    }

    private void publish(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Failure(405, "method_not_allowed", "publishPackage takes POST");
        }
        if (!("Bearer " + publishKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new Failure(401, "unauthorized", "bad publish key");
        }
        byte[] zip = packagePart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        Map<String, Object> m = readManifest(zip);
        String name = text(m.get("name"));
        String version = text(m.get("version"));
        if (!NAME.matcher(name).matches() || !VERSION.matcher(version).matches()) {
            throw new Failure(400, "manifest_invalid", "package.yaml needs a valid name and version");
        }
        Path target = zipPath(name, version);
        if (Files.exists(target)) {
            throw new Failure(409, "version_exists", name + "@" + version + " is already published");
        }
        Files.createDirectories(target.getParent());
        Files.write(target, zip);
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("version", version);
        body.addProperty("status", "ACTIVE");
        send(ex, 201, body);
    }

    // ---- Storage ----

    private List<String> packageNames() throws IOException {
        try (Stream<Path> s = Files.list(storeDir)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> NAME.matcher(n).matches()).sorted().toList();
        }
    }

    /** Published versions of {@code name}, highest first. */
    private List<String> versions(String name) throws IOException {
        Path dir = storeDir.resolve(name);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            List<String> out = new ArrayList<>(s.map(p -> p.getFileName().toString())
                    .filter(f -> f.endsWith(".zip"))
                    .map(f -> f.substring(0, f.length() - 4))
                    .filter(v -> VERSION.matcher(v).matches()).toList());
            out.sort((a, b) -> compareVersions(b, a));
            return out;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return 0;
    }

    private Path zipPath(String name, String version) {
        return storeDir.resolve(name).resolve(version + ".zip");
    }

    private Path existingZip(String name, String version) {
        Path p = zipPath(name, version);
        if (!Files.isRegularFile(p)) {
            throw new Failure(404, "not_found", "version not found: " + name + "@" + version);
        }
        return p;
    }

    private Map<String, Object> manifest(String name, String version) throws IOException {
        return readManifest(Files.readAllBytes(existingZip(name, version)));
    }

    /** Parses the root {@code package.yaml} of a package zip. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readManifest(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory() && "package.yaml".equals(e.getName())) {
                    Object doc = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (doc instanceof Map<?, ?>) return (Map<String, Object>) doc;
                    break;
                }
            }
        }
        throw new Failure(400, "manifest_missing", "zip has no package.yaml mapping at its root");
    }

    // ---- HTTP helpers ----

    /** Returns the bytes of the multipart part named {@code package}. */
    private static byte[] packagePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Failure(400, "bad_request", "expected multipart/form-data");
        byte[] delim = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delim, 0); start >= 0; ) {
            int next = indexOf(body, delim, start + delim.length);
            int head = indexOf(body, headEnd, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"package\"")) {
                // The part's data ends with the CRLF that precedes the next delimiter.
                byte[] part = new byte[next - 2 - (head + 4)];
                System.arraycopy(body, head + 4, part, 0, part.length);
                return part;
            }
            start = next;
        }
        throw new Failure(400, "bad_request", "multipart body has no 'package' part");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String name(Map<String, String> q) {
        String n = q.getOrDefault("name", "");
        if (!NAME.matcher(n).matches()) throw new Failure(400, "bad_request", "invalid package name: " + n);
        return n;
    }

    private static String version(Map<String, String> q) {
        String v = q.getOrDefault("version", "");
        if (!VERSION.matcher(v).matches()) throw new Failure(400, "bad_request", "invalid version: " + v);
        return v;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static JsonObject errorBody(String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", err);
        return body;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** An error answered with the registry's error envelope. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
