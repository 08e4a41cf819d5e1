package com.jalsalix.apac;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A thin orchestrator over {@link RegistryClient#searchPackages(String)} that
 * runs the call inside a {@link Tui#startStatus(String) status line} and
 * prints a 4-column fixed-width table.
 *
 * <p>Columns: {@code NAME}, {@code LATEST}, {@code TYPE},
 * {@code DESCRIPTION}. Rows whose status is not {@code normal} are suffixed
 * in the name column with {@code [status]} so the user sees the lifecycle
 * status without widening the table by another column.</p>
 *
 * <p>When the registry marks the result as truncated, a single warning line
 * is printed after the table.</p>
 */
public final class Searcher {

    private final RegistryClient client;
    private final Tui tui;
    private final PrintStream out;

    public Searcher(RegistryClient client, Tui tui, PrintStream out) {
        this.client = Objects.requireNonNull(client, "client");
        // A null Tui becomes the no-op Tui so the status calls below need no null checks.
        this.tui = (tui != null) ? tui : Tui.NOOP;
        this.out = Objects.requireNonNull(out, "out");
    }

    /**
     * Runs the search and prints the result table.
     *
     * @throws IOException if the registry call fails.
     */
    public void search(String query) throws IOException {
        Objects.requireNonNull(query, "query");

        tui.startStatus("Searching");
        JsonObject resp;
        try {
            resp = client.searchPackages(query);
            // The bar only jumps to 100 after the call; there is no progress in between.
            tui.tickStatus(100);
        } finally {
            // The status line ends even when the search throws, so the terminal is not left in
            // status mode.
            tui.endStatus(null);
        }

        JsonArray packages = (resp.has("packages") && resp.get("packages").isJsonArray())
                ? resp.getAsJsonArray("packages") : new JsonArray();
        // getAsBoolean throws if "truncated" is present but not a boolean or convertible
        // primitive.
        boolean truncated = resp.has("truncated") && resp.get("truncated").getAsBoolean();

        // This checks the raw array, so an array holding only non-objects prints a header with no
        // rows.
        if (packages.size() == 0) {
            out.println("No packages match \"" + query + "\".");
            return;
        }

        List<Row> rows = new ArrayList<>(packages.size());
        for (JsonElement el : packages) {
            if (!el.isJsonObject()) continue;
            rows.add(Row.from(el.getAsJsonObject()));
        }

        printTable(rows);

        if (truncated) {
            out.println("result clipped at 200; refine the query");
        }
    }

    private void printTable(List<Row> rows) {
        int wName = "NAME".length();
        int wLatest = "LATEST".length();
        int wType = "TYPE".length();
        for (Row r : rows) {
            // The name column must fit the status suffix too, for example "foo [deprecated]" is 16
            // characters wide.
            wName = Math.max(wName, r.name.length() + r.statusSuffix.length());
            wLatest = Math.max(wLatest, r.latest.length());
            wType = Math.max(wType, r.type.length());
        }

        out.println(pad("NAME", wName) + "  "
                + pad("LATEST", wLatest) + "  "
                + pad("TYPE", wType) + "  "
                + "DESCRIPTION");

        for (Row r : rows) {
            String labeledName = r.name + r.statusSuffix;
            out.println(pad(labeledName, wName) + "  "
                    + pad(r.latest, wLatest) + "  "
                    + pad(r.type, wType) + "  "
                    + r.description);
        }
    }

    private static String pad(String s, int width) {
        // Values already at or over the width are returned unchanged, never cut.
        if (s.length() >= width) return s;
        StringBuilder sb = new StringBuilder(width);
        sb.append(s);
        for (int i = s.length(); i < width; i++) sb.append(' ');
        return sb.toString();
    }

    private static final class Row {
        final String name;
        final String latest;
        final String type;
        final String description;
        final String statusSuffix;

        Row(String name, String latest, String type, String description, String statusSuffix) {
            this.name = name;
            this.latest = latest;
            this.type = type;
            this.description = description;
            this.statusSuffix = statusSuffix;
        }

        static Row from(JsonObject row) {
            String name = stringOr(row, "name", "");
            String latest = stringOr(row, "latest", "");
            String type = stringOr(row, "type", "");
            String description = stringOr(row, "description", "");
            // A missing status counts as "normal", so only explicit other statuses get a suffix.
            String status = stringOr(row, "status", "normal");
            String suffix = "normal".equals(status) ? "" : " [" + status + "]";
            return new Row(name, latest, type, description, suffix);
        }

        static String stringOr(JsonObject row, String key, String fallback) {
            if (!row.has(key) || row.get(key).isJsonNull()) return fallback;
            // Non-string primitives are converted to text; objects or arrays throw.
            return row.get(key).getAsString();
        }
    }
}
