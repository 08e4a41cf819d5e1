/*
 * Parses the server's applications manifest and config YAML into plain values, tolerating missing
 * files, bad YAML and missing or mistyped fields. loadYaml reads a file as UTF-8 with SnakeYAML's
 * SafeConstructor and returns null on any failure. readApplications and readServerConfig walk the
 * resulting maps and lists, using small helpers to coerce loose scalars into strings, booleans and
 * integers. readConfigKey builds on readServerConfig, so a key is returned only when env and its
 * server block are also present.
 */
package com.jalsalix.aussomintellijplugin.server;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class AussomServerYamlReader {

    private static final Logger LOG = Logger.getInstance(AussomServerYamlReader.class);

    private AussomServerYamlReader() {}

    /**
     * Reads {@code applications.yaml} and returns the list of apps it
     * declares. An empty or missing manifest yields an empty list (no error).
     */
    @NotNull
    public static List<AussomServerApp> readApplications(@NotNull Path appsManifestPath) {
        Object root = loadYaml(appsManifestPath);
        // A missing, unreadable or empty file makes loadYaml return null, which fails this check,
        // as does a top-level list or scalar.
        if (!(root instanceof Map<?, ?> rootMap)) return Collections.emptyList();

        Object appsObj = rootMap.get("applications");
        if (!(appsObj instanceof List<?> appsList)) return Collections.emptyList();

        List<AussomServerApp> out = new ArrayList<>(appsList.size());
        for (Object entry : appsList) {
            // Entries that are not maps, or that lack name or appDirectory, are skipped rather
            // than failing the whole list.
            if (!(entry instanceof Map<?, ?> em)) continue;
            String name = asString(em.get("name"), null);
            String appDirectory = asString(em.get("appDirectory"), null);
            if (name == null || appDirectory == null) continue;
            // Defaults: {name: api, appDirectory: api} becomes an enabled app at info log level
            // with both endpoints off.
            out.add(new AussomServerApp(
                    name,
                    appDirectory,
                    asBoolean(em.get("enabled"), true),
                    asString(em.get("logLevel"), "info"),
                    asBoolean(em.get("hostApiEndpoint"), false),
                    asBoolean(em.get("hostDocEndpoint"), false)
            ));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Reads {@code config.yaml} and returns just the secure key if present.
     * Returns null if the file is missing, has no top-level {@code env},
     * has no {@code server} block for that env, or has no non-blank
     * top-level {@code key}.
     */
    @Nullable
    public static String readConfigKey(@NotNull Path configYamlPath) {
        ServerConfigView view = readServerConfig(configYamlPath);
        if (view == null) return null;
        String k = view.secureKey();
        // A blank key such as "  " is treated the same as no key.
        return (k == null || k.isBlank()) ? null : k;
    }

    /**
     * Reads {@code config.yaml} including the active env's {@code server.*}
     * and {@code server.debug.*} fields. Any field may be null if absent.
     */
    @Nullable
    public static ServerConfigView readServerConfig(@NotNull Path configYamlPath) {
        Object root = loadYaml(configYamlPath);
        if (!(root instanceof Map<?, ?> rootMap)) return null;

        String env = asString(rootMap.get("env"), null);
        // env names a top-level block; for example, env: dev selects the dev: map, whose server:
        // map holds the fields read below.
        if (env == null || env.isBlank()) return null;
        // key is read at the top level beside env, not from inside the env block.
        String secureKey = asString(rootMap.get("key"), null);

        Object envBlockObj = rootMap.get(env);
        if (!(envBlockObj instanceof Map<?, ?> envBlock)) {
            return null;
        }
        Object serverBlockObj = envBlock.get("server");
        if (!(serverBlockObj instanceof Map<?, ?> serverBlock)) {
            return null;
        }

        String appDir = asString(serverBlock.get("appDir"), null);
        String host = asString(serverBlock.get("host"), null);
        // Accepts both port: 8080 and port: "8080"; anything unparseable leaves it null.
        Integer port = asInt(serverBlock.get("port"));
        Boolean debugEnabled = null;
        String debugHost = null;
        Integer debugPort = null;
        Object debugBlockObj = serverBlock.get("debug");
        if (debugBlockObj instanceof Map<?, ?> debugBlock) {
            Object e = debugBlock.get("enabled");
            // Unlike the app flags, debug.enabled is kept only when YAML typed it as a boolean; a
            // quoted "true" leaves it null.
            if (e instanceof Boolean b) debugEnabled = b;
            debugHost = asString(debugBlock.get("host"), null);
            debugPort = asInt(debugBlock.get("port"));
        }
        return new ServerConfigView(env, secureKey, appDir, host, port, debugEnabled, debugHost, debugPort);
    }

    @Nullable
    private static Object loadYaml(@NotNull Path path) {
        // Missing files and directories return null without a warning; only read and parse
        // failures are logged.
        if (!Files.isRegularFile(path)) return null;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // SafeConstructor builds only standard YAML types such as maps, lists, strings,
            // numbers and booleans, which are the shapes the instanceof checks in this class
            // expect.
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch catches SnakeYAML parse errors, so malformed YAML
            // degrades to null just like a missing file.
            LOG.warn("Failed to parse YAML at " + path + ": " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private static String asString(@Nullable Object v, @Nullable String fallback) {
        if (v instanceof String s) return s;
        if (v == null) return fallback;
        // Non-string scalars are stringified, so name: 42 yields "42" and logLevel: true yields
        // "true".
        return v.toString();
    }

    private static boolean asBoolean(@Nullable Object v, boolean fallback) {
        if (v instanceof Boolean b) return b;
        // parseBoolean is true only for "true" in any case, so the strings "yes" or "1" give false
        // rather than the fallback; numbers and other types give the fallback.
        if (v instanceof String s) return Boolean.parseBoolean(s);
        return fallback;
    }

    private static @Nullable Integer asInt(@Nullable Object v) {
        // intValue truncates, so 8080.9 becomes 8080, and a Long outside int range wraps.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try {
                // Trimming lets " 8080 " parse as 8080, while "80a" falls through to null.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Flattened view of {@code config.yaml} for the active env. Any field may
     * be null when not present in the file.
     */
    public record ServerConfigView(
            @NotNull String environment,
            @Nullable String secureKey,
            @Nullable String appDir,
            @Nullable String host,
            @Nullable Integer port,
            @Nullable Boolean debugEnabled,
            @Nullable String debugHost,
            @Nullable Integer debugPort
    ) {}
}
