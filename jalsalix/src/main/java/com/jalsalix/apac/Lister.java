/*
 * Takes one command-line argument and uses the registry client either to print an aligned table of
 * a package's published versions or to print one version's stored manifest fields. show splits the
 * argument on its first '@' and dispatches to one of two fetch paths. Each path wraps its single
 * registry call in a Tui status that is always ended, and replaces a 404 with a more specific
 * RegistryException. Only after the status is closed does anything get written to the PrintStream,
 * so spinner and output never interleave.
 */
package com.jalsalix.apac;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * List versions and get a specific package manifest.
 *
 * {@code -l <name>} lists every published version plus its
 * status. {@code -l <name>@<version>} prints the stored package.yaml fields for
 * that version.
 */
public final class Lister {

    private final RegistryClient client;
    private final Tui tui;
    private final PrintStream out;

    public Lister(RegistryClient client, Tui tui, PrintStream out) {
        this.client = Objects.requireNonNull(client, "client");
        // A null Tui becomes Tui.NOOP, so later status calls need no null checks; client and out,
        // by contrast, are required.
        this.tui = tui != null ? tui : Tui.NOOP;
        this.out = Objects.requireNonNull(out, "out");
    }

    /**
     * Parse {@code arg} and dispatch.
     *
     * @param arg Either a bare name (list mode) or name@version (detail mode).
     */
    public void show(String arg) throws IOException {
        Objects.requireNonNull(arg, "arg");
        if (arg.isEmpty()) {
            throw new IllegalArgumentException("-l requires <name> or <name>@<version>");
        }
        // indexOf finds the first '@', so "a@b@c" splits into name "a" and version "b@c".
        int at = arg.indexOf('@');
        if (at < 0) {
            listVersions(arg);
            return;
        }
        String name = arg.substring(0, at);
        String version = arg.substring(at + 1);
        // Catches "pkg@" and "@1.0": the '@' is present but one side is empty.
        if (name.isEmpty() || version.isEmpty()) {
            throw new IllegalArgumentException(
                    "-l argument must be <name> or <name>@<version>; got: '" + arg + "'");
        }
        getPackage(name, version);
    }

    private void listVersions(String name) throws IOException {
        tui.startStatus("Listing versions");
        JsonObject resp;
        try {
            try {
                resp = client.listVersions(name);
            } catch (RegistryClient.RegistryException ex) {
                // Only a 404 is rewritten, to code package_not_found with the name in the message;
                // every other registry error propagates unchanged.
                if (ex.httpStatus() == 404) {
                    throw new RegistryClient.RegistryException(
                            "package_not_found",
                            "package not found: " + name,
                            404);
                }
                throw ex;
            }
            // Reached only when the call succeeded; the finally block below ends the status either
            // way, before the exception leaves or the table is printed.
            tui.tickStatus(100);
        } finally {
            tui.endStatus(null);
        }

        // A missing or JSON-null latest becomes "", which printVersionsTable treats as no entry to
        // mark.
        String latest = resp.has("latest") && !resp.get("latest").isJsonNull()
                ? resp.get("latest").getAsString() : "";
        // A missing or non-array versions field is treated as empty, which leads to the "No
        // versions published" message.
        JsonArray versions = resp.has("versions") && resp.get("versions").isJsonArray()
                ? resp.getAsJsonArray("versions") : new JsonArray();

        if (versions.size() == 0) {
            out.println("No versions published for " + name + ".");
            return;
        }

        printVersionsTable(versions, latest);
    }

    private void getPackage(String name, String version) throws IOException {
        tui.startStatus("Getting " + name + "@" + version);
        JsonObject resp;
        try {
            try {
                resp = client.getPackage(name, version);
            } catch (RegistryClient.RegistryException ex) {
                if (ex.httpStatus() == 404) {
                    throw new RegistryClient.RegistryException(
                            "version_not_found",
                            "version not found: " + name + "@" + version,
                            404);
                }
                throw ex;
            }
            tui.tickStatus(100);
        } finally {
            tui.endStatus(null);
        }

        printManifest(resp, name, version);
    }

    /**
     * Print a two-column table (version | status). Marks the registry's {@code latest} entry with {@code (latest)}.
     */
    private void printVersionsTable(JsonArray versions, String latest) {
        // Column widths start at the header lengths and grow to the widest cell, so headers always
        // fit: a longest version of "1.2.10" (6 chars) leaves the width at 7.
        int wVersion = "VERSION".length();
        int wStatus = "STATUS".length();
        List<Row> rows = new ArrayList<>(versions.size());
        for (JsonElement el : versions) {
            // Non-object elements are skipped and add neither a row nor width.
            if (!el.isJsonObject()) continue;
            JsonObject v = el.getAsJsonObject();
            String ver = v.has("version") && !v.get("version").isJsonNull()
                    ? v.get("version").getAsString() : "";
            String st = v.has("status") && !v.get("status").isJsonNull()
                    ? v.get("status").getAsString() : "";
            rows.add(new Row(ver, st));
            if (ver.length() > wVersion) wVersion = ver.length();
            if (st.length() > wStatus) wStatus = st.length();
        }

        out.println(pad("VERSION", wVersion) + "  " + pad("STATUS", wStatus));
        for (Row r : rows) {
            // The suffix goes after the padded status cell, so it never shifts column alignment.
            String suffix = (!latest.isEmpty() && latest.equals(r.version))
                    ? "  (latest)" : "";
            out.println(pad(r.version, wVersion) + "  "
                    + pad(r.status, wStatus) + suffix);
        }
    }

    /**
     * Pretty-print the stored package.yaml fields. Empty fields are skipped.
     *
     * <pre>
     * sample@0.1.0
     *   description: Sample package.
     *   license: MIT
     *   status: ACTIVE
     *   dependencies:
     *     other: ^0.1.0
     * </pre>
     */
    private void printManifest(JsonObject resp, String name, String version) {
        out.println(name + "@" + version);

        // LinkedHashMap keeps insertion order, so fields print in exactly the order they are put
        // here; empty values are dropped only at print time.
        Map<String, String> kv = new LinkedHashMap<>();
        kv.put("description", stringField(resp, "description"));
        kv.put("license", stringField(resp, "license"));

        String author = stringField(resp, "author");
        String email = stringField(resp, "authorEmail");
        // The author row merges two fields: both present gives "Name <mail>", only one gives that
        // part alone, neither gives "" so the row is skipped.
        if (!author.isEmpty() && !email.isEmpty()) {
            kv.put("author", author + " <" + email + ">");
        } else if (!author.isEmpty()) {
            kv.put("author", author);
        } else if (!email.isEmpty()) {
            kv.put("author", "<" + email + ">");
        } else {
            kv.put("author", "");
        }

        kv.put("type", stringField(resp, "type"));
        kv.put("repository", stringField(resp, "repository"));
        kv.put("homepage", stringField(resp, "homepage"));
        kv.put("keywords", joinArray(resp, "keywords", ", "));
        kv.put("publishedAt", stringField(resp, "publishedAt"));
        kv.put("publishedBy", stringField(resp, "publishedBy"));

        // status + statusReason on the same row, separated by an em-dash.
        String status = stringField(resp, "status");
        String reason = stringField(resp, "statusReason");
        // The reason is shown only alongside a status; a reason without a status is dropped.
        if (!status.isEmpty() && !reason.isEmpty()) {
            kv.put("status", status + " — " + reason);
        } else {
            kv.put("status", status);
        }

        kv.put("statusChangedAt", stringField(resp, "statusChangedAt"));

        for (Map.Entry<String, String> e : kv.entrySet()) {
            if (!e.getValue().isEmpty()) {
                out.println("  " + e.getKey() + ": " + e.getValue());
            }
        }

        // Dependencies print after the scalar fields and only when they form a non-empty object; a
        // JSON-null range prints as a blank value.
        if (resp.has("dependencies") && resp.get("dependencies").isJsonObject()) {
            JsonObject deps = resp.getAsJsonObject("dependencies");
            if (deps.size() > 0) {
                out.println("  dependencies:");
                for (Map.Entry<String, JsonElement> dep : deps.entrySet()) {
                    String range = dep.getValue().isJsonNull() ? "" : dep.getValue().getAsString();
                    out.println("    " + dep.getKey() + ": " + range);
                }
            }
        }
    }

    private static String stringField(JsonObject obj, String key) {
        // A missing key and a JSON null both yield "", letting callers test isEmpty for absence.
        if (!obj.has(key)) return "";
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return "";
        return el.getAsString();
    }

    private static String joinArray(JsonObject obj, String key, String sep) {
        // Null elements are skipped and the separator goes only between kept items, so ["cli",
        // null, "zip"] gives "cli, zip".
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return "";
        JsonArray arr = obj.getAsJsonArray(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            if (el == null || el.isJsonNull()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(el.getAsString());
        }
        return sb.toString();
    }

    private static String pad(String s, int width) {
        // Pads on the right and never truncates: "1.0" at width 7 becomes "1.0" plus four spaces,
        // while a longer string comes back as is.
        if (s.length() >= width) return s;
        StringBuilder sb = new StringBuilder(width);
        sb.append(s);
        for (int i = s.length(); i < width; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * Holds one table line's cells so that all widths can be measured before any row is printed.
     */
    private static final class Row {
        final String version;
        final String status;

        Row(String version, String status) {
            this.version = version;
            this.status = status;
        }
    }
}
