package com.jalsalix.aussomlsp.analysis;

import com.aussom.stdlib.Lang;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Pure-static resolver that turns the configured include paths (the
 * same ones {@link IncludePathResolver} produces) into the set of
 * dotted class <em>names</em> an {@code include a.b.Foo;} statement
 * could reference.
 *
 * <p>Sources:</p>
 * <ul>
 *   <li>{@link Source#BASE_STDLIB} — bundled aussom-base stdlib
 *       names from {@link Lang#getLangIncludes()}</li>
 *   <li>{@link Source#CLI_STDLIB} — bundled aussom-cli modules
 *       from {@link CliStdlibResources}</li>
 *   <li>{@link Source#MODULE_PATH} — {@code .aus} files under the
 *       discovered include directories</li>
 *   <li>{@link Source#DOCUMENT_DIR} — files sitting next to the
 *       currently-edited script</li>
 * </ul>
 *
 * <p>Each candidate carries the {@link Source} it came from.</p>
 */
public final class IncludeCandidateResolver {

    private static final Logger LOG = Logger.getLogger(IncludeCandidateResolver.class.getName());

    /**
     * Maximum directory-walk depth for each include path, so a very
     * large include root can't make the walk run away.
     */
    private static final int MAX_WALK_DEPTH = 8;

    private IncludeCandidateResolver() {}

    /** Where a candidate came from. */
    public enum Source {
        BASE_STDLIB,
        CLI_STDLIB,
        MODULE_PATH,
        DOCUMENT_DIR
    }

    /**
     * One include-statement candidate. {@code name} is the dotted
     * form documents pass to {@code include}; {@code source} is
     * where it was discovered; {@code location} is a human-readable
     * tag ({@code "aussom-base"}, {@code "aussom-cli"} or the
     * include root's path).
     */
    public static final class Candidate {
        public final String name;
        public final Source source;
        public final String location;

        Candidate(String name, Source source, String location) {
            this.name = name;
            this.source = source;
            this.location = location;
        }
    }

    /**
     * Cache discoveries per (workspaceRoot, document directory,
     * extraPaths, searchModulePaths, baseStdlibOnly) so repeated
     * requests don't re-walk the include roots. Cleared via
     * {@link #invalidateCache()}.
     */
    private static final Map<String, List<Candidate>> CACHE = new ConcurrentHashMap<>();

    /** Drop cached candidates. Safe to call from any thread. */
    public static void invalidateCache() {
        CACHE.clear();
    }

    /**
     * Build the candidate set for the given inputs.
     *
     * @param workspaceRoot workspace root URI or path (nullable)
     * @param documentUri {@code file://} URI of the open document
     *     (nullable)
     * @param extraPaths user-configured paths (nullable)
     * @param searchModulePaths whether the workspace and global
     *     module directories are searched
     * @param baseStdlibOnly {@code true} to only return the bundled
     *     base stdlib names and skip the CLI stdlib and the
     *     filesystem walk
     */
    public static List<Candidate> discover(
            String workspaceRoot, String documentUri, List<String> extraPaths,
            boolean searchModulePaths, boolean baseStdlibOnly) {
        // The key folds the document's directory, not its URI, so every script in one folder
        // shares an entry; extra paths are sorted, so their order does not split the cache.
        String key = cacheKey(workspaceRoot, documentUri, extraPaths, searchModulePaths, baseStdlibOnly);
        List<Candidate> cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        // Dedupe by full dotted name; the first source to register
        // a name wins.
        LinkedHashMap<String, Candidate> byName = new LinkedHashMap<>();

        // The base stdlib goes in first, so under putIfAbsent its names win over any CLI or
        // filesystem file with the same dotted name.
        addBaseStdlib(byName);
        if (!baseStdlibOnly) {
            addCliStdlib(byName);
            List<Path> paths = IncludePathResolver.discover(
                workspaceRoot, documentUri, extraPaths, searchModulePaths);
            Path docDir = documentDirectory(documentUri);
            for (Path p : paths) {
                // A path equal to the document's normalized parent is tagged DOCUMENT_DIR; that
                // works because the path resolver also stores normalized absolute paths.
                Source src = p.equals(docDir) ? Source.DOCUMENT_DIR : Source.MODULE_PATH;
                addFilesystemPath(byName, p, src);
            }
        }
        // The copy is immutable because the same list is handed to every later caller that hits
        // the cache.
        List<Candidate> result = List.copyOf(byName.values());
        CACHE.put(key, result);
        return result;
    }

    /**
     * Pull every {@code .aus} entry from the bundled base stdlib via
     * {@link Lang#getLangIncludes()}; each valid file name maps to
     * its name without the extension.
     */
    private static void addBaseStdlib(LinkedHashMap<String, Candidate> byName) {
        try {
            Map<String, String> includes = Lang.get().getLangIncludes();
            for (String fileName : includes.keySet()) {
                String name = stripAusExtension(fileName);
                if (name == null) continue;
                addCandidate(byName, name, Source.BASE_STDLIB, "aussom-base");
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Skipping aussom-base include enumeration", e);
        }
    }

    /**
     * Pull every {@code .aus} resource from the bundled aussom-cli
     * tree via {@link CliStdlibResources#listRelativePaths()}.
     */
    private static void addCliStdlib(LinkedHashMap<String, Candidate> byName) {
        try {
            for (String rel : CliStdlibResources.listRelativePaths()) {
                for (String name : dottedNamesFromRelative(rel)) {
                    addCandidate(byName, name, Source.CLI_STDLIB, "aussom-cli");
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Skipping aussom-cli include enumeration", e);
        }
    }

    /**
     * Walk a filesystem include root and emit candidate names for
     * every {@code .aus} found. Depth-bounded (see
     * {@link #MAX_WALK_DEPTH}).
     */
    private static void addFilesystemPath(LinkedHashMap<String, Candidate> byName,
                                          Path root, Source source) {
        if (root == null) return;
        if (!Files.isDirectory(root)) return;
        // Files.walk counts the root as depth 0, so files up to eight levels below it are seen;
        // deeper files are never offered.
        try (Stream<Path> walk = Files.walk(root, MAX_WALK_DEPTH)) {
            walk.filter(p -> p.toString().endsWith(".aus"))
                // Skip directories whose name itself ends with .aus.
                .filter(Files::isRegularFile)
                .forEach(p -> {
                    // Separators become '/' so Windows paths split the same way as the bundled
                    // resource paths.
                    String rel = root.relativize(p).toString()
                        .replace(java.io.File.separatorChar, '/');
                    for (String name : dottedNamesFromRelative(rel)) {
                        addCandidate(byName, name, source, root.toString());
                    }
                });
        } catch (java.io.IOException e) {
            LOG.fine("Could not walk include path " + root + ": " + e.getMessage());
        } catch (Exception e) {
            LOG.fine("Unexpected error walking " + root + ": " + e.getMessage());
        }
    }

    /**
     * Convert a relative {@code X/Y/Z.aus} path into the dotted
     * include name {@code X.Y.Z}.
     *
     * <p>When the file name matches its directory name, the
     * collapsed form is returned as well, so {@code Main/Main.aus}
     * yields both {@code Main.Main} and {@code Main}.</p>
     */
    static List<String> dottedNamesFromRelative(String rel) {
        // Any bad segment rejects the whole path, so "a/b-c/D.aus" yields nothing, not "a".
        if (rel == null) return Collections.emptyList();
        if (!rel.endsWith(".aus")) return Collections.emptyList();
        String trimmed = rel.substring(0, rel.length() - ".aus".length());
        // A bare ".aus" leaves an empty name and is dropped.
        if (trimmed.isEmpty()) return Collections.emptyList();
        String[] segments = trimmed.split("/");
        if (segments.length == 0) return Collections.emptyList();

        // Only letters, digits and underscores are accepted in each
        // segment.
        for (String s : segments) {
            if (!isValidSegment(s)) {
                return Collections.emptyList();
            }
        }

        List<String> names = new ArrayList<>(2);
        names.add(String.join(".", segments));

        // Filename-mirrors-last-segment shortcut: if the final
        // directory has the same name as the file, also expose
        // the parent path so "Main/Main.aus" → "Main" works.
        if (segments.length >= 2
                && segments[segments.length - 1].equals(segments[segments.length - 2])) {
            String[] collapsed = new String[segments.length - 1];
            System.arraycopy(segments, 0, collapsed, 0, segments.length - 1);
            names.add(String.join(".", collapsed));
        }
        return names;
    }

    /**
     * Null or empty segments fail, which also rejects paths with "//" or a leading '/'.
     */
    private static boolean isValidSegment(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                      || (c >= 'A' && c <= 'Z')
                      || (c >= '0' && c <= '9')
                      || c == '_';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Base stdlib keys must be a single valid segment, so any key holding a '/' or '.' is skipped.
     */
    private static String stripAusExtension(String fileName) {
        if (fileName == null) return null;
        if (!fileName.endsWith(".aus")) return null;
        String name = fileName.substring(0, fileName.length() - ".aus".length());
        return isValidSegment(name) ? name : null;
    }

    private static void addCandidate(LinkedHashMap<String, Candidate> byName,
                                     String name, Source source, String location) {
        // putIfAbsent keeps the first source's location too; later duplicates are dropped
        // silently.
        if (name == null || name.isEmpty()) return;
        byName.putIfAbsent(name, new Candidate(name, source, location));
    }

    /**
     * Document's parent directory or {@code null} when the URI
     * isn't a {@code file://} URL.
     */
    private static Path documentDirectory(String documentUri) {
        if (documentUri == null) return null;
        try {
            URI u = URI.create(documentUri);
            if (!"file".equalsIgnoreCase(u.getScheme())) return null;
            Path p = Paths.get(u);
            // Normalized to match the form IncludePathResolver stores, so the equality check in
            // discover holds.
            return p.getParent() == null ? null : p.getParent().toAbsolutePath().normalize();
        } catch (Exception e) {
            LOG.finest("Skipping non-file document URI: " + documentUri);
            return null;
        }
    }

    /**
     * '|' and ',' are joined without escaping, so inputs containing them may share a key.
     */
    private static String cacheKey(String workspaceRoot, String documentUri,
                                   List<String> extraPaths, boolean searchModulePaths,
                                   boolean baseStdlibOnly) {
        StringBuilder sb = new StringBuilder();
        sb.append(workspaceRoot == null ? "" : workspaceRoot).append('|');
        Path docDir = documentDirectory(documentUri);
        sb.append(docDir == null ? "" : docDir.toString()).append('|');
        if (extraPaths != null) {
            List<String> sorted = new ArrayList<>(extraPaths);
            sorted.sort(String::compareTo);
            for (String s : sorted) sb.append(s).append(',');
        }
        sb.append('|').append(searchModulePaths);
        sb.append('|').append(baseStdlibOnly);
        return sb.toString();
    }
}
