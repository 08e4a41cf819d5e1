package com.jalsalix.apac;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reader for {@code apac.yaml} — the apac client's own
 * configuration file (registry URL, publish key).
 *
 * <p>{@link #load()} reads from
 * {@link SystemGlobals#getModulesDir()} + {@code apac.yaml}. Missing
 * file resolves to {@link #DEFAULT_REGISTRY} with no other
 * settings (not an error). Callers can also use
 * {@link #parse(String)} directly against a YAML string.
 */
public final class Config {

    /** Default registry URL when no config file is present. */
    public static final String DEFAULT_REGISTRY = "https://packages.example";

    /** Config file name inside the modules directory. */
    public static final String CONFIG_FILE_NAME = "apac.yaml";

    private final String registry;
    private final String publishKey;

    /**
     * Package-private; instances come from load or parse.
     */
    Config(String registry, String publishKey) {
        this.registry = registry;
        this.publishKey = publishKey;
    }

    public String getRegistry() { return registry; }

    /** Returns null when no publish key is configured. */
    public String getPublishKey() { return publishKey; }

    /**
     * Load {@code apac.yaml} from the standard location. Missing file
     * resolves to {@link #DEFAULT_REGISTRY} (not an error). Malformed
     * YAML raises {@link IllegalArgumentException} so the user sees
     * the parse error instead of silently getting defaults.
     */
    public static Config load() throws IOException {
        return load(standardConfigPath());
    }

    /** Path-parameterized loader. A null or missing path yields the
     *  defaults. */
    public static Config load(Path configPath) throws IOException {
        // A missing file is not an error. The path may be deleted between this check and the read,
        // which then throws IOException.
        if (configPath == null || !Files.exists(configPath)) {
            return new Config(DEFAULT_REGISTRY, null);
        }
        String text = Files.readString(configPath, StandardCharsets.UTF_8);
        return parse(text);
    }

    /**
     * Parse a YAML string into a {@link Config}.
     *
     * <pre>
     * registry: "https://packages.example"
     * publish:
     *   key: "YOUR_PUBLISH_KEY"
     * </pre>
     *
     * Unknown keys are tolerated. Missing keys
     * resolve to defaults / null:
     *
     * <ul>
     *   <li>{@code registry} → {@link #DEFAULT_REGISTRY}</li>
     *   <li>{@code publish.key} → null (no key configured)</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    public static Config parse(String yaml) {
        if (yaml == null) throw new IllegalArgumentException("config must not be null");
        Object root;
        try (Reader r = new StringReader(yaml)) {
            // SnakeYAML returns null for an empty document; scalars or lists fail the mapping
            // check below.
            root = new Yaml().load(r);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "config YAML is malformed: " + e.getMessage(), e);
        }
        if (root == null) {
            // Empty document — fine, all defaults apply.
            return new Config(DEFAULT_REGISTRY, null);
        }
        if (!(root instanceof Map<?, ?>)) {
            throw new IllegalArgumentException(
                "config must be a YAML mapping at the top level");
        }
        // Unchecked: keys may be non-strings, but get with String keys just misses them.
        Map<String, Object> top = (Map<String, Object>) root;

        // Non-string values are turned to strings with toString, e.g. a numeric registry becomes
        // text, then fails the HTTPS check.
        String registry = stringOrNull(top.get("registry"));
        if (registry == null || registry.isEmpty()) {
            registry = DEFAULT_REGISTRY;
        }
        validateRegistry(registry);

        String publishKey = null;
        Object publishRaw = top.get("publish");
        if (publishRaw != null) {
            if (!(publishRaw instanceof Map<?, ?>)) {
                throw new IllegalArgumentException(
                    "'publish' must be a mapping");
            }
            Map<String, Object> publish = (Map<String, Object>) publishRaw;
            // A publish mapping with no key still yields null; an empty string is kept as is.
            publishKey = stringOrNull(publish.get("key"));
        }
        return new Config(registry, publishKey);
    }

    /** HTTPS-only: any other scheme is rejected. */
    private static void validateRegistry(String url) {
        String lower = url.toLowerCase();
        if (!lower.startsWith("https://")) {
            throw new IllegalArgumentException(
                "registry must use HTTPS; got: '" + url + "'");
        }
    }

    private static String stringOrNull(Object value) {
        if (value == null) return null;
        return value.toString();
    }

    /** Standard {@code apac.yaml} path resolved via
     *  {@link SystemGlobals#getModulesDir()}. */
    public static Path standardConfigPath() {
        return SystemGlobals.getModulesDir().resolve(CONFIG_FILE_NAME);
    }
}
