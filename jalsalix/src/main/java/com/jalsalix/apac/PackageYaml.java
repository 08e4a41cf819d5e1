/*
 * Reads a package.yaml manifest with SnakeYAML, validates each known field, and keeps it as an
 * immutable-looking value that can be written back as YAML. parse turns the text into a top-level
 * map and hands it to fromMap. fromMap works on a copy of that map: each require or optional
 * helper removes its key as it reads it. Whatever keys are left over are kept as unknown keys.
 * toYaml rebuilds an ordered map with the known fields in a fixed order and appends those unknown
 * keys, so a read followed by a write keeps fields this class does not model.
 */
package com.jalsalix.apac;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Parses and validates a package.yaml manifest.
 * <p>
 * Schema:
 *
 * <pre>
 * name: my_pkg               # [a-z][a-z0-9_]*, 1–64 chars (no hyphens)
 * version: 1.0.0
 * description: A short blurb # 10–200 chars
 * license: Apache-2.0
 * author: Jane Doe           # non-blank, ≤ 128 chars
 * authorEmail: jane@example.com
 * type: pure                 # enum: pure | jvm | native
 * repository: https://git.example/my_pkg      # optional
 * homepage: https://my_pkg.example            # optional
 * keywords: [util, string]   # optional; up to 10, each 2–32 chars of lowercase letters, digits, hyphens
 * dependencies:
 *   other_pkg: ^1.0.0
 * </pre>
 */
public final class PackageYaml {

    /**
     * The pattern alone already needs at least one character, so the empty string is rejected even
     * without the length check. Example: "my_pkg" passes, while "my-pkg" (hyphen) and "9lives"
     * (leading digit) fail.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9_]*$");
    private static final int NAME_MIN_LENGTH = 1;
    private static final int NAME_MAX_LENGTH = 64;

    private static final int DESCRIPTION_MIN_LENGTH = 10;
    private static final int DESCRIPTION_MAX_LENGTH = 200;

    private static final int AUTHOR_MIN_LENGTH = 1;
    private static final int AUTHOR_MAX_LENGTH = 128;

    private static final int KEYWORDS_MAX_COUNT = 10;
    private static final int KEYWORD_MIN_LENGTH = 2;
    private static final int KEYWORD_MAX_LENGTH = 32;
    /**
     * Allows hyphens, unlike NAME_PATTERN. For example, "cli-tools" is a valid keyword but not a
     * valid package name.
     */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile("^[a-z0-9-]+$");

    private final String name;
    private final String version;
    private final String description;
    private final String license;
    private final String author;
    private final String authorEmail;
    private final PackageType type;
    /**
     * Maps dependency package name to its range text as written, in manifest order; empty, never
     * null, when parsed from YAML.
     */
    private final Map<String, String> dependencies;
    private final String repository;
    private final String homepage;
    /**
     * Keyword strings as read, in manifest order; an empty list means none were given, and toYaml
     * then omits the key.
     */
    private final List<String> keywords;
    /** Unknown top-level keys, preserved verbatim so re-rendering does not lose data. */
    private final Map<String, Object> unknown;

    /**
     * Stores the given maps and list as they are passed in; only the getters wrap dependencies and
     * keywords in unmodifiable views, so callers of this constructor must not mutate what they
     * pass afterwards.
     */
    PackageYaml(
            String name,
            String version,
            String description,
            String license,
            String author,
            String authorEmail,
            PackageType type,
            Map<String, String> dependencies,
            String repository,
            String homepage,
            List<String> keywords,
            Map<String, Object> unknown) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.license = license;
        this.author = author;
        this.authorEmail = authorEmail;
        this.type = type;
        this.dependencies = dependencies;
        this.repository = repository;
        this.homepage = homepage;
        this.keywords = keywords;
        this.unknown = unknown;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public String getLicense() { return license; }
    public String getAuthor() { return author; }
    public String getAuthorEmail() { return authorEmail; }
    public PackageType getType() { return type; }
    /**
     * Returns a read-only view over the stored map, not a snapshot.
     */
    public Map<String, String> getDependencies() { return Collections.unmodifiableMap(dependencies); }
    /** Optional upstream repository URL; {@code null} when absent. */
    public String getRepository() { return repository; }
    /** Optional project homepage URL; {@code null} when absent. */
    public String getHomepage() { return homepage; }
    /** Optional search keywords; empty list when absent. */
    public List<String> getKeywords() { return Collections.unmodifiableList(keywords); }

    // ===============================================================
    // Parsing
    // ===============================================================

    public static PackageYaml read(Path path) throws IOException {
        // A file that is not valid UTF-8 fails here with an IOException, before any YAML parsing.
        String text = Files.readString(path, StandardCharsets.UTF_8);
        return parse(text);
    }

    @SuppressWarnings("unchecked")
    public static PackageYaml parse(String yaml) {
        if (yaml == null) {
            throw new IllegalArgumentException("package.yaml must not be null");
        }
        Object root;
        // Any SnakeYAML failure, such as a syntax error, is rethrown as IllegalArgumentException.
        // Packager relies on this when it maps manifest problems to its manifest_invalid code.
        try (Reader r = new StringReader(yaml)) {
            root = new Yaml().load(r);
        } catch (Exception e) {
            throw new IllegalArgumentException("package.yaml is malformed: " + e.getMessage(), e);
        }
        // An empty document loads as null and a bare scalar loads as a String; both fail this
        // check, so only a mapping at the root gets through.
        if (!(root instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("package.yaml must be a YAML mapping at the top level");
        }
        return fromMap((Map<String, Object>) map);
    }

    /**
     * Validation runs in a fixed order, so with several problems only the first is reported. For
     * example, a manifest missing both name and version reports only name.
     */
    private static PackageYaml fromMap(Map<String, Object> map) {
        // Known fields are removed from this copy as they are read; whatever
        // remains is kept as unknown keys for verbatim round-trip.
        LinkedHashMap<String, Object> remaining = new LinkedHashMap<>(map);

        // requireString removes the key from remaining, which is what keeps known keys out of the
        // unknown map built below.
        String name = requireString(remaining, "name");
        validateName(name);

        String version = requireString(remaining, "version");
        // The parsed result is discarded; the call is made only for its exception. The version
        // string itself is stored verbatim.
        VersionRange.Version.parse(version); // throws on malformed version

        String description = requireString(remaining, "description");
        validateDescription(description);

        String license = requireString(remaining, "license");
        if (license.trim().isEmpty()) {
            throw new IllegalArgumentException("license must not be blank");
        }

        String author = requireString(remaining, "author");
        validateAuthor(author);

        String authorEmail = requireString(remaining, "authorEmail");
        validateEmail(authorEmail);

        // Surrounding whitespace is tolerated by PackageType.parse, but letter case is not.
        String typeRaw = requireString(remaining, "type");
        PackageType type = PackageType.parse(typeRaw);

        // Unlike the other required fields, a present-but-null dependencies key is accepted and
        // becomes an empty map.
        Map<String, String> deps = requireDependencies(remaining);

        String repository = optionalString(remaining, "repository");
        String homepage = optionalString(remaining, "homepage");
        List<String> keywords = optionalKeywords(remaining);

        // By this point all eleven known keys have been removed whenever present, so unknown can
        // never hold a known key. That is why toYaml can append it without overwriting anything.
        Map<String, Object> unknown = remaining.isEmpty()
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(remaining);

        return new PackageYaml(
                name,
                version,
                description,
                license,
                author,
                authorEmail,
                type,
                deps,
                repository,
                homepage,
                keywords,
                unknown
        );
    }

    /**
     * A key with no value, such as "name:" alone, loads as null and is reported with the same
     * missing-field message as an absent key. Non-string scalars are converted with toString; for
     * example, version: 2 loads as the integer 2 and yields "2".
     */
    private static String requireString(Map<String, Object> map, String key) {
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException(
                    "required package.yaml field missing: '" + key + "'");
        }
        Object value = map.remove(key);
        if (value == null) {
            throw new IllegalArgumentException(
                    "required package.yaml field missing: '" + key + "'");
        }
        return (value instanceof String) ? (String) value : value.toString();
    }

    /** Returns the string form of an optional field, or null when absent or null. */
    private static String optionalString(Map<String, Object> map, String key) {
        if (!map.containsKey(key)) {
            return null;
        }
        // The key is removed even when its value is null, so an empty "repository:" is dropped
        // rather than kept as an unknown key.
        Object value = map.remove(key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> requireDependencies(Map<String, Object> map) {
        if (!map.containsKey("dependencies")) {
            throw new IllegalArgumentException(
                    "required package.yaml field missing: 'dependencies'");
        }
        Object value = map.remove("dependencies");
        if (value == null) {
            return new LinkedHashMap<>();
        }
        if (!(value instanceof Map<?, ?> rawMap)) {
            throw new IllegalArgumentException("'dependencies' must be a mapping");
        }
        Map<String, Object> raw = (Map<String, Object>) rawMap;
        Map<String, String> out = new LinkedHashMap<>(raw.size());
        // Iteration follows the YAML mapping's order, and the LinkedHashMap output keeps that
        // order for re-emission.
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            String depName = e.getKey();
            if (depName == null) {
                throw new IllegalArgumentException("'dependencies' entry has a null name");
            }
            // Dependency names must satisfy the same rules as the package's own name.
            validateName(depName);
            Object rawRange = e.getValue();
            if (rawRange == null) {
                throw new IllegalArgumentException(
                        "'dependencies." + depName + "' has no range value");
            }
            // The range text is stored as written. VersionRange.parse is used only to reject bad
            // ranges, and its message is wrapped with the dependency name for context.
            String range = rawRange.toString();
            try {
                VersionRange.parse(range);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(
                        "'dependencies." + depName + "' has invalid range '" + range + "': " + ex.getMessage(),
                        ex);
            }
            out.put(depName, range);
        }
        return out;
    }

    /** Returns the keywords list for the optional {@code keywords} field; empty when absent. */
    private static List<String> optionalKeywords(Map<String, Object> map) {
        if (!map.containsKey("keywords")) {
            return new ArrayList<>();
        }
        Object value = map.remove("keywords");
        if (value == null) {
            return new ArrayList<>();
        }
        if (!(value instanceof List<?> raw)) {
            throw new IllegalArgumentException("'keywords' must be a list");
        }
        // The count is checked before any entry, so eleven entries fail even if every one is
        // valid.
        if (raw.size() > KEYWORDS_MAX_COUNT) {
            throw new IllegalArgumentException(
                    "'keywords' must have at most " + KEYWORDS_MAX_COUNT + " entries");
        }
        List<String> out = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o == null) {
                throw new IllegalArgumentException("'keywords' entries must not be null");
            }
            // Scalars are converted with toString, so an unquoted numeric keyword such as 42
            // becomes "42" and passes the pattern.
            String tag = o.toString();
            // Length is checked before the pattern. For example, "a" fails on length, while "Util"
            // has a valid length but fails the lowercase pattern.
            if (tag.length() < KEYWORD_MIN_LENGTH || tag.length() > KEYWORD_MAX_LENGTH) {
                throw new IllegalArgumentException(
                        "keyword '" + tag + "' must be " + KEYWORD_MIN_LENGTH + "–"
                                + KEYWORD_MAX_LENGTH + " characters");
            }
            if (!KEYWORD_PATTERN.matcher(tag).matches()) {
                throw new IllegalArgumentException(
                        "keyword '" + tag + "' must contain only lowercase letters, digits, and hyphens");
            }
            out.add(tag);
        }
        return out;
    }

    private static void validateName(String name) {
        // Length is measured in UTF-16 code units via String.length.
        if (name.length() < NAME_MIN_LENGTH || name.length() > NAME_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "package name '" + name + "' must be " + NAME_MIN_LENGTH + "–"
                            + NAME_MAX_LENGTH + " characters");
        }
        if (!NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException(
                    "package name '" + name
                            + "' must start with a lowercase letter and contain only lowercase letters, digits, and underscores (no hyphens)");
        }
    }

    private static void validateDescription(String description) {
        // Only length is checked here. For example, "short" (5 chars) fails and a 10-character
        // text passes.
        if (description.length() < DESCRIPTION_MIN_LENGTH
                || description.length() > DESCRIPTION_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "description must be " + DESCRIPTION_MIN_LENGTH + "–"
                            + DESCRIPTION_MAX_LENGTH + " characters");
        }
    }

    private static void validateAuthor(String author) {
        // The blank check trims, but the length limit counts the untrimmed string, including
        // leading and trailing spaces.
        if (author.trim().isEmpty()) {
            throw new IllegalArgumentException("author must not be blank");
        }
        if (author.length() > AUTHOR_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "author must be at most " + AUTHOR_MAX_LENGTH + " characters");
        }
    }

    /**
     * Lightweight shape check of the e-mail address: no whitespace, exactly one
     * '@' with a non-empty local part, and a dotted domain that neither starts
     * nor ends with a dot.
     */
    private static void validateEmail(String email) {
        if (email == null || email.isEmpty()) {
            throw new IllegalArgumentException("authorEmail must not be empty");
        }
        for (int i = 0; i < email.length(); i++) {
            if (Character.isWhitespace(email.charAt(i))) {
                throw new IllegalArgumentException(
                        "authorEmail must not contain whitespace");
            }
        }
        int at = email.indexOf('@');
        if (at <= 0 || at != email.lastIndexOf('@') || at == email.length() - 1) {
            throw new IllegalArgumentException(
                    "authorEmail '" + email + "' is not a valid local@domain");
        }
        String domain = email.substring(at + 1);
        // For example, "a@localhost" fails because the domain has no dot, and "a@.b" fails because
        // the domain starts with a dot.
        if (!domain.contains(".") || domain.startsWith(".") || domain.endsWith(".")) {
            throw new IllegalArgumentException(
                    "authorEmail '" + email + "' has an invalid domain");
        }
    }

    // ===============================================================
    // Emission
    // ===============================================================

    public void write(Path path) throws IOException {
        // newBufferedWriter uses the default options, so an existing file is truncated and
        // overwritten.
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            w.write(toYaml());
        }
    }

    /**
     * Emits a canonical package.yaml string. Known fields are written in fixed
     * order; unknown top-level keys (if any) are appended after them.
     */
    public String toYaml() {
        // A LinkedHashMap makes the YAML key order follow the insertion order below.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("version", version);
        out.put("description", description);
        out.put("license", license);
        out.put("author", author);
        out.put("authorEmail", authorEmail);
        // Writes the lowercase form so the output parses back through PackageType.parse.
        out.put("type", type.toYaml());
        // Optional metadata lives between the type line and dependencies so the
        // canonical order stays predictable for human readers. Absent values are
        // omitted entirely.
        if (repository != null) {
            out.put("repository", repository);
        }
        if (homepage != null) {
            out.put("homepage", homepage);
        }
        if (!keywords.isEmpty()) {
            out.put("keywords", keywords);
        }
        // Dependencies are always written, even when empty, because parsing requires the key to be
        // present.
        out.put("dependencies", dependencies);
        for (Map.Entry<String, Object> e : unknown.entrySet()) {
            out.put(e.getKey(), e.getValue());
        }
        DumperOptions options = new DumperOptions();
        // Block style makes nested lists and maps, such as keywords and dependencies, come out as
        // indented blocks rather than inline brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        StringWriter sw = new StringWriter();
        new Yaml(options).dump(out, sw);
        return sw.toString();
    }

    // ===============================================================
    // Types
    // ===============================================================

    /** Package surface kind. Parsed from its lowercase YAML form (surrounding whitespace ignored). */
    public enum PackageType {
        PURE, JVM, NATIVE;

        public static PackageType parse(String raw) {
            if (raw == null) {
                throw new IllegalArgumentException("type must not be null");
            }
            String trimmed = raw.trim();
            // Matching is case-sensitive after trimming: " jvm " parses, "JVM" is rejected. The
            // error message quotes the untrimmed raw value.
            return switch (trimmed) {
                case "pure" -> PURE;
                case "jvm" -> JVM;
                case "native" -> NATIVE;
                default -> throw new IllegalArgumentException(
                        "type '" + raw + "' must be one of: pure, jvm, native");
            };
        }

        /** Canonical YAML form (always lowercase). */
        public String toYaml() {
            // Locale-independent lowercasing of ASCII enum names; the result matches the literals
            // accepted by parse.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
