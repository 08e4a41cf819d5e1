/*
 * Adapts a RegistryClient to the PackageProvider interface. Version listings are parsed into
 * Version lists sorted in descending natural order. Package documents are re-rendered as YAML text
 * and parsed into PackageYaml, and zip downloads pass through as raw bytes. Checked client
 * exceptions are rethrown as unchecked ones, except that an unknown package when listing versions
 * yields an empty list. The client field is the only state the methods share.
 */
package com.jalsalix.apac;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Production {@link PackageProvider} that wraps a {@link RegistryClient}.
 * Translates JSON responses into the abstract Apac types so the rest of
 * the pipeline doesn't have to know about HTTP wire details.
 */
public final class Registry implements PackageProvider {

    private final RegistryClient client;

    public Registry(RegistryClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    /** Direct access to the underlying client. */
    public RegistryClient client() { return client; }

    @Override
    public List<VersionRange.Version> listVersions(String name) {
        try {
            JsonObject resp = client.listVersions(name);
            // A body without a "versions" array counts as no versions rather than an error.
            if (!resp.has("versions") || !resp.get("versions").isJsonArray()) {
                return Collections.emptyList();
            }
            JsonArray array = resp.getAsJsonArray("versions");
            List<VersionRange.Version> out = new ArrayList<>(array.size());
            for (JsonElement el : array) {
                if (!el.isJsonObject()) continue;
                JsonObject row = el.getAsJsonObject();
                // Rows that are not objects, lack "version", or fail to parse are dropped, so the
                // result can be shorter than the array.
                if (!row.has("version")) continue;
                String v = row.get("version").getAsString();
                try {
                    out.add(VersionRange.Version.parse(v));
                } catch (IllegalArgumentException ignored) {
                    // skip rows that don't parse
                }
            }
            // Reverses Version's natural order, so with an ascending compareTo the input 1.0.0,
            // 2.0.0, 1.5.0 comes out as 2.0.0, 1.5.0, 1.0.0.
            out.sort(Collections.reverseOrder());
            return out;
        } catch (RegistryClient.RegistryException ex) {
            // Either a 404 status or a "not_found" code means the package is unknown, which gives
            // an empty list. Any other registry error is rethrown unchecked.
            if (ex.httpStatus() == 404 || "not_found".equals(ex.code())) {
                return Collections.emptyList();
            }
            throw new RuntimeException("registry listVersions failed: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new RuntimeException("registry listVersions failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public PackageYaml readPackageYaml(String name, VersionRange.Version version) {
        // RegistryException extends IOException, so it must be caught first. Every registry error,
        // not only not-found, surfaces as IllegalArgumentException, while plain transport failures
        // become RuntimeException.
        try {
            JsonObject resp = client.getPackage(name, version.toString());
            return manifestFromJson(resp);
        } catch (RegistryClient.RegistryException ex) {
            throw new IllegalArgumentException("registry has no " + name + "@" + version
                    + ": " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new RuntimeException("registry getPackage failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] fetchZip(String name, VersionRange.Version version) {
        try {
            // HTTP errors also arrive here as RegistryException, an IOException, so every failure
            // becomes a RuntimeException naming name@version.
            return client.downloadPackage(name, version.toString());
        } catch (IOException ex) {
            throw new RuntimeException("registry downloadPackage failed for "
                    + name + "@" + version + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Converts the registry's package JSON into a {@link PackageYaml} by
     * rendering the known fields as YAML text and parsing that.
     */
    private static PackageYaml manifestFromJson(JsonObject obj) {
        StringBuilder yaml = new StringBuilder();
        appendString(yaml, "name", obj);
        appendString(yaml, "version", obj);
        appendString(yaml, "description", obj);
        appendString(yaml, "license", obj);
        appendString(yaml, "author", obj);
        appendString(yaml, "authorEmail", obj);
        appendString(yaml, "type", obj);
        if (obj.has("repository") && !obj.get("repository").isJsonNull()) {
            appendString(yaml, "repository", obj);
        }
        if (obj.has("homepage") && !obj.get("homepage").isJsonNull()) {
            appendString(yaml, "homepage", obj);
        }
        if (obj.has("keywords") && obj.get("keywords").isJsonArray()) {
            yaml.append("keywords: [");
            JsonArray arr = obj.getAsJsonArray("keywords");
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) yaml.append(", ");
                // Quoted and escaped like appendString, so each keyword stays one list entry.
                yaml.append('"').append(arr.get(i).getAsString().replace("\\", "\\\\")
                        .replace("\"", "\\\"")).append('"');
            }
            yaml.append("]\n");
        }
        // Always emitted. An empty map is written as the flow form "{}" so the key parses as an
        // empty map.
        yaml.append("dependencies:");
        Map<String, String> deps = depsMap(obj);
        if (deps.isEmpty()) {
            yaml.append(" {}\n");
        } else {
            yaml.append('\n');
            for (Map.Entry<String, String> e : deps.entrySet()) {
                // Keys are written bare and ranges inside double quotes, e.g. {"core":"^1.2"}
                // becomes the line `  core: "^1.2"` under dependencies.
                yaml.append("  ").append(e.getKey()).append(": \"").append(e.getValue()).append("\"\n");
            }
        }
        return PackageYaml.parse(yaml.toString());
    }

    private static Map<String, String> depsMap(JsonObject obj) {
        // LinkedHashMap keeps the JSON order, so dependencies appear in the YAML in the order the
        // registry returned them.
        Map<String, String> out = new LinkedHashMap<>();
        if (obj.has("dependencies") && obj.get("dependencies").isJsonObject()) {
            JsonObject deps = obj.getAsJsonObject("dependencies");
            for (Map.Entry<String, JsonElement> e : deps.entrySet()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    private static void appendString(StringBuilder yaml, String key, JsonObject obj) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return;
        // getAsString also accepts JSON numbers and booleans, rendering them as text, e.g. 1
        // becomes "1".
        String value = obj.get(key).getAsString();
        // Quote so a value containing ':' or '#' survives the YAML parse.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        yaml.append(key).append(": \"").append(escaped).append("\"\n");
    }
}
