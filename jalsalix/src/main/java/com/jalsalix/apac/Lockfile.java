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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Apac's YAML-backed lockfile ({@code aussom.lock}), recording every
 * installed module: its name, the concrete version installed, and
 * whether the resolver force-installed it (a compatibility check was
 * bypassed).
 *
 * <p>The YAML schema is small and explicit:
 *
 * <pre>schema: 1
 * packages:
 *   - name: mysql
 *     version: 1.2.0
 *     forced: false
 *   - name: sqlite3
 *     version: 1.0.0
 *     forced: true</pre>
 *
 * Schema version is locked at {@link #CURRENT_SCHEMA} = 1. A mismatch
 * on read fails fast with a clear error so a future schema bump can be
 * detected without silently misinterpreting older files.
 *
 * <p>The implementation is stateful — callers add / remove / lookup
 * entries on the in-memory model and call {@link #write(Path)} (or
 * {@link #toYaml()}) when ready to persist. Reads are eager: {@link
 * #read(Path)} returns a fully-populated {@link Lockfile} in one pass.
 */
public final class Lockfile {

  /**
   * Schema version this build of apac understands. Reading a lockfile
   * with a different schema version fails fast.
   */
  public static final int CURRENT_SCHEMA = 1;

  /**
   * One module record: name, concrete version, and the forced flag.
   */
  public static final class Entry {
    private final String name;
    private final String version;
    private final boolean forced;

    /**
     * Constructs an entry, validating that name and version are
     * non-empty. The version string is parsed via {@link
     * VersionRange.Version#parse(String)} at construction so a
     * malformed value fails immediately rather than at write time.
     *
     * @param name    module name; must not be null/empty.
     * @param version concrete version string; must not be null/empty
     *                and must parse as a {@link VersionRange.Version}.
     * @param forced  true when the resolver force-installed this
     *                version despite a compatibility check failing.
     */
    public Entry(String name, String version, boolean forced) {
      // A name of only whitespace still passes this check. The name is not parsed or trimmed.
      if (name == null || name.isEmpty())
        throw new IllegalArgumentException("entry name must not be empty");
      if (version == null || version.isEmpty())
        throw new IllegalArgumentException("entry version must not be empty");
      // Validate the version string parses; we don't keep the parsed
      // form because the lockfile round-trips the raw string for
      // human-readability.
      VersionRange.Version.parse(version);
      this.name = name;
      this.version = version;
      this.forced = forced;
    }

    /**
     * Convenience overload — entries default to {@code forced == false}.
     */
    public Entry(String name, String version) {
      this(name, version, false);
    }

    /**
     * Returns the module name.
     *
     * @return module name.
     */
    public String getName() { return name; }

    /**
     * Returns the concrete version string as recorded.
     *
     * @return version string.
     */
    public String getVersion() { return version; }

    /**
     * Returns whether the resolver force-installed this version.
     *
     * @return true for force-installed entries.
     */
    public boolean isForced() { return forced; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Entry)) return false;
      Entry e = (Entry) o;
      // All three fields count toward equality, so the same module and version with a different
      // forced flag is a different entry.
      return this.forced == e.forced
          && this.name.equals(e.name)
          && this.version.equals(e.version);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, version, forced);
    }

    @Override
    public String toString() {
      return name + "@" + version + (forced ? " [forced]" : "");
    }
  }

  /**
   * Live map of entries keyed by module name. {@link TreeMap} so
   * iteration order is stable (alphabetical).
   */
  private final TreeMap<String, Entry> entries;

  /**
   * Constructs an empty lockfile. Use {@link #read(Path)} to load from
   * disk, or {@link #put(Entry)} to build one programmatically.
   */
  public Lockfile() {
    this.entries = new TreeMap<String, Entry>();
  }

  /**
   * Internal constructor wrapping an already-built entries map. Used
   * by {@link #parse(String)} to avoid a defensive copy.
   *
   * @param entries backing map.
   */
  private Lockfile(TreeMap<String, Entry> entries) {
    // The map is stored without copying, so the caller must not keep using it afterwards.
    this.entries = entries;
  }

  /**
   * Reads a lockfile from disk.
   *
   * @param path lockfile path; the file must exist.
   * @return populated lockfile.
   * @throws IOException              if the file can't be read.
   * @throws IllegalArgumentException if the YAML is malformed, the
   *                                  schema version doesn't match, or
   *                                  any entry is invalid.
   */
  public static Lockfile read(Path path) throws IOException {
    String text = Files.readString(path, StandardCharsets.UTF_8);
    return parse(text);
  }

  /**
   * Parses a lockfile from raw YAML. Used by {@link #read(Path)}.
   *
   * @param yaml raw YAML text.
   * @return populated lockfile.
   * @throws IllegalArgumentException on malformed input.
   */
  @SuppressWarnings("unchecked")
  public static Lockfile parse(String yaml) {
    // A null input is rejected outright, while an empty or whitespace-only document loads as null
    // and yields an empty lockfile below.
    if (yaml == null) throw new IllegalArgumentException("lockfile must not be null");

    Yaml y = new Yaml();
    Object root;
    try (Reader r = new StringReader(yaml)) {
      // Any SnakeYAML failure, including scanner and parser errors, is rewrapped as
      // IllegalArgumentException so callers only handle one type for bad input.
      root = y.load(r);
    } catch (Exception e) {
      throw new IllegalArgumentException("lockfile YAML is malformed: " + e.getMessage(), e);
    }
    if (root == null) {
      // Empty file → empty lockfile.
      return new Lockfile();
    }
    if (!(root instanceof Map)) {
      throw new IllegalArgumentException(
          "lockfile must be a YAML mapping at the top level");
    }
    Map<String, Object> map = (Map<String, Object>) root;

    // Schema version check. The key is required.
    if (!map.containsKey("schema")) {
      throw new IllegalArgumentException("lockfile is missing the 'schema' key");
    }
    Object schemaRaw = map.get("schema");
    int schema;
    try {
      // A non-numeric value such as a string or list fails the cast and is reported as a type
      // error. A fractional number like 1.9 truncates to 1 and passes the check.
      schema = ((Number) schemaRaw).intValue();
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "lockfile 'schema' must be an integer; got: " + schemaRaw);
    }
    // The check is exact equality, so older and newer schema numbers are both refused and no
    // migration is attempted.
    if (schema != CURRENT_SCHEMA) {
      throw new IllegalArgumentException(
          "lockfile schema " + schema + " is not supported by this version of apac"
              + " (expected " + CURRENT_SCHEMA + "); upgrade apac to read this file");
    }

    // This map is handed straight to the private constructor, so the returned lockfile owns it and
    // it must not be reused here after the return.
    TreeMap<String, Entry> entries = new TreeMap<String, Entry>();
    Object packagesRaw = map.get("packages");
    if (packagesRaw == null) {
      // Missing 'packages' is treated as the empty list.
      return new Lockfile(entries);
    }
    if (!(packagesRaw instanceof List)) {
      throw new IllegalArgumentException("lockfile 'packages' must be a list");
    }
    List<Object> packages = (List<Object>) packagesRaw;
    // Duplicates are rejected rather than letting the later entry silently overwrite the earlier
    // one in the TreeMap.
    Set<String> seenNames = new LinkedHashSet<String>();
    for (int i = 0; i < packages.size(); i++) {
      Object pkg = packages.get(i);
      if (!(pkg instanceof Map)) {
        throw new IllegalArgumentException(
            "lockfile entry at index " + i + " must be a mapping");
      }
      Map<String, Object> pm = (Map<String, Object>) pkg;
      Entry entry = entryFromMap(pm, i);
      // Names are compared after toString conversion, so a YAML number and a string with the same
      // text count as the same module.
      if (!seenNames.add(entry.getName())) {
        throw new IllegalArgumentException(
            "lockfile has duplicate entry for '" + entry.getName() + "'");
      }
      entries.put(entry.getName(), entry);
    }
    return new Lockfile(entries);
  }

  /**
   * Constructs an {@link Entry} from a parsed YAML mapping, validating
   * required fields.
   *
   * @param map   parsed mapping.
   * @param index zero-based list index (used in error messages).
   * @return populated entry.
   */
  private static Entry entryFromMap(Map<String, Object> map, int index) {
    // Scalars of any YAML type are accepted and turned into text with toString, so an unquoted
    // version such as 1.2 arrives as a Double and becomes "1.2".
    Object nameRaw = map.get("name");
    Object versionRaw = map.get("version");
    if (nameRaw == null) {
      throw new IllegalArgumentException(
          "lockfile entry at index " + index + " is missing 'name'");
    }
    if (versionRaw == null) {
      throw new IllegalArgumentException(
          "lockfile entry at index " + index + " is missing 'version'");
    }
    String name = nameRaw.toString();
    String version = versionRaw.toString();
    // Validate version parses before looking at the remaining fields.
    VersionRange.Version.parse(version);
    Object forcedRaw = map.get("forced");
    boolean forced;
    // An absent forced key means false, which matches toYaml omitting the key for non-forced
    // entries.
    if (forcedRaw == null) {
      forced = false;
    } else if (forcedRaw instanceof Boolean) {
      forced = (Boolean) forcedRaw;
    } else {
      throw new IllegalArgumentException(
          "lockfile entry '" + name + "' has non-boolean 'forced' value: " + forcedRaw);
    }
    return new Entry(name, version, forced);
  }

  /**
   * Adds (or replaces) an entry. The previous entry under the same
   * name, if any, is returned and discarded.
   *
   * @param entry new entry; must not be null.
   * @return the previous entry under that name, or null.
   */
  public Entry put(Entry entry) {
    Objects.requireNonNull(entry, "entry");
    // Entries are keyed by name, so a module can have only one recorded version at a time.
    return entries.put(entry.getName(), entry);
  }

  /**
   * Removes the entry with the given name. Returns the removed entry
   * or null if no entry was present.
   *
   * @param name module name.
   * @return removed entry (may be null).
   */
  public Entry remove(String name) {
    Objects.requireNonNull(name, "name");
    return entries.remove(name);
  }

  /**
   * Returns the entry with the given name, or null if absent.
   *
   * @param name module name.
   * @return entry or null.
   */
  public Entry get(String name) {
    Objects.requireNonNull(name, "name");
    return entries.get(name);
  }

  /**
   * Returns a snapshot of all entries in alphabetical name order.
   *
   * @return list copy; the underlying storage isn't exposed.
   */
  public List<Entry> entries() {
    // A new list is built on each call, so callers may modify it without affecting the lockfile.
    // The entry objects themselves are immutable.
    return new ArrayList<Entry>(entries.values());
  }

  /**
   * Returns true when no entries are recorded.
   *
   * @return true when empty.
   */
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Returns the entry count.
   *
   * @return number of entries.
   */
  public int size() {
    return entries.size();
  }

  /**
   * Serializes the lockfile to YAML and writes it to {@code path}. The
   * parent directory must exist.
   *
   * @param path target path; created if missing.
   * @throws IOException on I/O failure.
   */
  public void write(Path path) throws IOException {
    // newBufferedWriter truncates an existing file, so a failure partway through the write can
    // leave a partial lockfile.
    try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      w.write(toYaml());
    }
  }

  /**
   * Returns the YAML serialization of this lockfile without writing
   * it to disk.
   *
   * @return YAML text.
   */
  public String toYaml() {
    Map<String, Object> root = new LinkedHashMap<String, Object>();
    // Keys go into LinkedHashMaps so the output always lists schema before packages and name
    // before version.
    root.put("schema", CURRENT_SCHEMA);
    List<Object> packages = new ArrayList<Object>();
    // TreeMap iteration yields entries in name order, so the same set of entries always serializes
    // to the same text.
    for (Entry e : entries.values()) {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("name", e.getName());
      m.put("version", e.getVersion());
      // Only emit `forced: true` rather than `forced: false` so the
      // common case keeps the lockfile clean. The field defaults to
      // false on read, so we save a line of noise per entry.
      if (e.isForced()) m.put("forced", true);
      packages.add(m);
    }
    root.put("packages", packages);

    DumperOptions options = new DumperOptions();
    // Block style writes each package as a multi-line mapping rather than inline braces, matching
    // the schema layout in the class comment.
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    options.setPrettyFlow(true);
    StringWriter sw = new StringWriter();
    Yaml y = new Yaml(options);
    y.dump(root, sw);
    return sw.toString();
  }
}
