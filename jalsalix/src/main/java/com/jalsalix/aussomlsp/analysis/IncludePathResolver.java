package com.jalsalix.aussomlsp.analysis;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Pure-static resolver that turns {@code (workspaceRoot,
 * documentUri, userPaths)} into an ordered list of existing absolute
 * include directories. Order: the document's own directory, then
 * the workspace root and its {@code .aussom/modules}, the system
 * module directories, the install directories, the
 * {@code AUSSOM_HOME} directories and finally the user-configured
 * paths.
 *
 * <p>Missing or malformed URIs degrade silently. Best-effort, never
 * throws.</p>
 */
public final class IncludePathResolver {

    private static final Logger LOG = Logger.getLogger(IncludePathResolver.class.getName());

    private IncludePathResolver() {}

    /**
     * Memoised discovery results keyed by the inputs that drive
     * path construction. Cleared via {@link #invalidateCache()}.
     */
    private static final Map<String, List<Path>> DISCOVERY_CACHE =
        new ConcurrentHashMap<>();

    /** Drop the discovery cache. Safe to call from any thread. */
    public static void invalidateCache() {
        DISCOVERY_CACHE.clear();
    }

    /**
     * Build the candidate list for one document, including the
     * module directories. Never mutates its arguments and never
     * throws — every URI/path step degrades silently to its absence.
     *
     * @param workspaceRoot workspace root URI or path (may be
     *     {@code null}).
     * @param documentUri {@code file://} URI of the open script
     *     (may be {@code null}).
     * @param userPaths user-supplied paths (may be {@code null} or
     *     empty).
     * @return ordered, de-duplicated list of existing directories
     */
    public static List<Path> discover(String workspaceRoot,
                                      String documentUri,
                                      List<String> userPaths) {
        // Module paths are searched by default.
        return discover(workspaceRoot, documentUri, userPaths, true);
    }

    /**
     * Same as {@link #discover(String, String, List)} but lets the
     * caller skip the workspace, global, install and
     * {@code AUSSOM_HOME} module directories by passing
     * {@code searchModulePaths = false}.
     */
    public static List<Path> discover(String workspaceRoot,
                                      String documentUri,
                                      List<String> userPaths,
                                      boolean searchModulePaths) {
        // Cache hit returns the prior result. The cache key folds
        // every input that changes which paths we consider.
        String cacheKey = buildCacheKey(workspaceRoot, documentUri, userPaths)
            + "|" + searchModulePaths;
        // Results are never rechecked against the disk; a directory created or removed later shows
        // up only after invalidateCache.
        List<Path> cached = DISCOVERY_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // A LinkedHashSet keeps the first position of a directory that several sources name, so
        // precedence follows insertion order.
        Set<Path> ordered = new LinkedHashSet<>();

        // 1. The document's own directory comes first.
        addIfExists(ordered, documentDirectory(documentUri));

        if (searchModulePaths) {
            // 2. The workspace root, plus a conventional
            //    .aussom/modules subdirectory for project-local
            //    modules.
            Path wsPath = workspacePath(workspaceRoot);
            addIfExists(ordered, wsPath);
            if (wsPath != null) {
                // Added only when the workspace path parsed; a missing directory is then dropped
                // by addIfExists.
                addIfExists(ordered, wsPath.resolve(".aussom").resolve("modules"));
            }

            // 3. System-wide module directory and install
            //    locations.
            addIfExists(ordered, systemGlobalModulesDir());
            for (Path p : aussomInstallCandidates()) {
                addIfExists(ordered, p);
            }

            // 4. AUSSOM_HOME-relative modules and lib directories.
            addIfExists(ordered, aussomHomeSubdir("modules"));
            addIfExists(ordered, aussomHomeSubdir("lib"));
        }

        // 5. User-configured paths. Lowest precedence.
        if (userPaths != null) {
            for (String s : userPaths) {
                if (s == null || s.isBlank()) continue;
                try {
                    // Relative user paths resolve against the process working directory in
                    // addIfExists.
                    addIfExists(ordered, Paths.get(s));
                } catch (Exception e) {
                    LOG.fine("Skipping malformed user-configured path: " + s);
                }
            }
        }

        List<Path> result = List.copyOf(ordered);
        DISCOVERY_CACHE.put(cacheKey, result);
        return result;
    }

    /** Compose the inputs into a single string key. */
    private static String buildCacheKey(String workspaceRoot, String documentUri,
                                        List<String> userPaths) {
        StringBuilder sb = new StringBuilder();
        sb.append(workspaceRoot == null ? "" : workspaceRoot).append('|');
        Path docDir = documentDirectory(documentUri);
        sb.append(docDir == null ? "" : docDir.toString()).append('|');
        if (userPaths != null) {
            // User paths keep their given order here, since order sets precedence in the result.
            for (String s : userPaths) sb.append(s).append(',');
        }
        return sb.toString();
    }

    /**
     * Document's parent directory or {@code null} when the document
     * isn't a {@code file://} URL (e.g. untitled / mid-edit).
     */
    private static Path documentDirectory(String documentUri) {
        if (documentUri == null) {
            return null;
        }
        try {
            URI u = URI.create(documentUri);
            if (!"file".equalsIgnoreCase(u.getScheme())) {
                return null;
            }
            Path p = Paths.get(u);
            // Unlike the candidate resolver this is not normalized; addIfExists normalizes before
            // storing.
            return p.getParent();
        } catch (Exception e) {
            // Unparseable URIs resolve to null — there's no on-disk
            // sibling to look at.
            LOG.finest("Skipping non-file document URI: " + documentUri);
            return null;
        }
    }

    /**
     * Workspace root directory or {@code null} when it can't be
     * parsed.
     */
    private static Path workspacePath(String workspaceRoot) {
        if (workspaceRoot == null || workspaceRoot.isBlank()) {
            return null;
        }
        try {
            // Only a file: root is parsed as a URI; a plain path may hold spaces or backslashes
            // that a URI cannot.
            if (workspaceRoot.regionMatches(true, 0, "file:", 0, 5)) {
                return Paths.get(URI.create(workspaceRoot));
            }
            // Without a file scheme, treat it as a plain filesystem
            // path.
            return Paths.get(workspaceRoot);
        } catch (Exception e) {
            LOG.fine("Could not parse workspaceRoot: " + workspaceRoot);
            return null;
        }
    }

    /**
     * Platform-specific "all users" module directory.
     */
    private static Path systemGlobalModulesDir() {
        String os = osName();
        if (os.contains("windows")) {
            String programData = System.getenv("PROGRAMDATA");
            if (programData == null || programData.isBlank()) {
                // Used when the variable is unset, so the path still resolves on Windows.
                programData = "C:\\ProgramData";
            }
            return Paths.get(programData, "Aussom", "modules");
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return Paths.get("/Library/Application Support/Aussom/modules");
        }
        // Linux + everything unix-like.
        return Paths.get("/var/lib/aussom/modules");
    }

    /**
     * {@code modules}, {@code lib} and {@code libs} directories under
     * the platform's common install locations.
     */
    private static List<Path> aussomInstallCandidates() {
        List<Path> roots = new ArrayList<>();
        String os = osName();
        if (os.contains("windows")) {
            roots.add(Paths.get("C:\\Program Files\\Aussom"));
        } else if (os.contains("mac") || os.contains("darwin")) {
            roots.add(Paths.get("/Applications/Aussom.app/Contents/app"));
            roots.add(Paths.get("/Applications/Aussom.app"));
        } else {
            roots.add(Paths.get("/opt/aussom"));
        }
        List<Path> result = new ArrayList<>();
        for (Path root : roots) {
            result.add(root.resolve("modules"));
            result.add(root.resolve("lib"));
            result.add(root.resolve("libs"));
        }
        return result;
    }

    /**
     * {@code $AUSSOM_HOME/<child>}, or {@code null} when the env
     * var isn't set.
     */
    private static Path aussomHomeSubdir(String child) {
        String home = System.getenv("AUSSOM_HOME");
        if (home == null || home.isBlank()) {
            return null;
        }
        try {
            return Paths.get(home, child);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Append the normalized absolute form of {@code p} to
     * {@code out} only when it points at a real directory. Anything
     * else, including paths that throw while being resolved, is
     * dropped quietly.
     */
    private static void addIfExists(Set<Path> out, Path p) {
        if (p == null) return;
        try {
            // Normalizing makes the same directory reached two ways collapse to one set entry.
            Path normalized = p.toAbsolutePath().normalize();
            if (Files.isDirectory(normalized)) {
                out.add(normalized);
            } else {
                LOG.finest("Skipping non-existent include path: " + normalized);
            }
        } catch (Exception e) {
            LOG.finest("Skipping unparseable include path: " + p);
        }
    }

    private static String osName() {
        String os = System.getProperty("os.name");
        // Lowercased so the contains checks match "Windows 11" or "Mac OS X".
        return os == null ? "" : os.toLowerCase();
    }

}
