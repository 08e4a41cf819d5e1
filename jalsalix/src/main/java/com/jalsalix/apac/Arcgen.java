package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Project generator for the simple and default project layouts.
 * Reads template files from the {@code archetype/resources/}
 * directory next to the assembly, does {@code ${token}}
 * substitution, and writes the results into the current working
 * directory.
 *
 * <p>Two output modes:
 *
 * <ul>
 *   <li><b>Simple mode</b> ({@link #generateSimple(Path, String, Tui)}) —
 *       creates {@code <cwd>/<name>/} directly with {@code package.yaml},
 *       {@code LICENSE.txt}, {@code README.md}, {@code <name>.aus},
 *       plus a {@code .gitignore} in {@code <cwd>/}.
 *       No Maven dep, no Java.</li>
 *   <li><b>Default mode</b> ({@link #generateDefault(Path, String, String, Tui)}) —
 *       writes a full JVM/Java/Maven project skeleton directly into
 *       {@code <cwd>/} alongside {@code pom.xml}, {@code package.yaml},
 *       LICENSE/README, {@code lib/}, {@code src/main/aus/}, and
 *       {@code src/main/java/}.</li>
 * </ul>
 */
public final class Arcgen {

    /** Package names: lowercase letter first, then lowercase letters, digits, underscores. */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9_]*$");
    /**
     * Upper bound enforced by validateName; the length check runs before the pattern, so a 65-char
     * name fails with the length message even if its characters are valid.
     */
    private static final int NAME_MAX = 64;

    /**
     * Maven {@code groupId}: a dotted identifier where each segment
     * starts with a letter.
     */
    private static final Pattern GROUP_PATTERN =
        Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)*$");

    /**
     * Static utility holder; never instantiated.
     */
    private Arcgen() {}

    // ──────────────────────────────────────────────────────────────
    // Simple mode
    // ──────────────────────────────────────────────────────────────

    /**
     * Create a minimal-but-publishable Aussom package at
     * {@code <cwd>/<name>/}. See class doc for the file layout.
     *
     * <p>Reads templates from {@code archetype/resources/} under
     * the assembly base path (resolved via {@link #getAssemblyBasePath}).
     *
     * @param cwd current working directory.
     * @param name package name. Must match {@code ^[a-z][a-z0-9_]*$}
     *             and be ≤ 64 chars.
     * @param tui  TUI sink for status / log lines. Null is treated
     *             as {@link Tui#NOOP}.
     * @throws IllegalArgumentException if the name violates the
     *         package-name contract.
     * @throws IOException if any file or directory write fails, or
     *         if a resource template is missing.
     */
    public static void generateSimple(Path cwd, String name, Tui tui) throws IOException {
        generateSimple(cwd, name, tui, defaultTemplatesDir());
    }

    /**
     * Same as {@link #generateSimple(Path, String, Tui)} but reads
     * templates from the given directory.
     */
    static void generateSimple(Path cwd, String name, Tui tui, Path templatesDir) throws IOException {
        Objects.requireNonNull(cwd, "cwd");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(templatesDir, "templatesDir");
        // A null tui falls back to NOOP, so every later tui call can go unguarded.
        if (tui == null) tui = Tui.NOOP;

        tui.info("Validating arguments");
        // Validation runs before any path is built, so a rejected name never touches the
        // filesystem; it also keeps separators and ".." out of pkgDir.
        validateName(name);

        // Made absolute so the "Wrote" and "Created" log lines show full paths.
        Path absCwd = cwd.toAbsolutePath();
        Path pkgDir = absCwd.resolve(name);
        // The .gitignore goes in cwd, one level above the package dir, not inside it.
        Path gitignore = absCwd.resolve(".gitignore");
        Path manifest = pkgDir.resolve("package.yaml");
        Path license = pkgDir.resolve("LICENSE.txt");
        Path readme = pkgDir.resolve("README.md");
        Path entry = pkgDir.resolve(name + ".aus");

        // Must equal the number of done++ steps below, or the final tick stops short of 100 or
        // gets clamped.
        int totalSteps = 6;
        int done = 0;

        tui.startStatus("Generating " + name + " (simple)");
        try {
            tui.info("Creating project skeleton");
            mkdirs(pkgDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.info("Writing manifest");
            // A null groupId leaves no groupId token, so any ${groupId} in the template is left as
            // literal text in simple mode.
            writeTemplate(templatesDir, "package.yaml", tokens(name, null, "pure"), manifest, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            writeRaw(templatesDir, "LICENSE.txt", license, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            writeReadme(readme, name, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            writeSimpleEntryAus(entry, name, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            // Written last; if an earlier step throws, no .gitignore is created.
            writeSimpleGitignore(gitignore, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.success("Generated " + name + " (simple)");
        } finally {
            // Runs on success and on failure, so the status line is always closed even when an
            // IOException escapes.
            tui.endStatus(null);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Default mode (full JVM project)
    // ──────────────────────────────────────────────────────────────

    /**
     * Create a full Aussom-on-JVM project at {@code <cwd>/}:
     * {@code pom.xml}, {@code package.yaml}, {@code LICENSE.txt},
     * {@code README.md}, {@code .gitignore}, {@code lib/},
     * {@code package-files/},
     * {@code src/main/aus/<name>/<name>.aus},
     * {@code src/main/java/<groupPath>/<JavaModule>.java},
     * {@code <name>-test.aus}, and {@code src/test/{aus,java}/}.
     *
     * @param cwd     current working directory.
     * @param groupId Maven {@code groupId} (e.g.
     *                {@code com.example}). Validated against
     *                {@link #GROUP_PATTERN}.
     * @param name    package name (validated same as
     *                {@link #generateSimple}).
     * @param tui     TUI sink. Null → {@link Tui#NOOP}.
     * @throws IllegalArgumentException on bad {@code name} or
     *         {@code groupId}.
     * @throws IOException on filesystem errors or missing templates.
     */
    public static void generateDefault(Path cwd, String groupId, String name, Tui tui) throws IOException {
        generateDefault(cwd, groupId, name, tui, defaultTemplatesDir());
    }

    static void generateDefault(Path cwd, String groupId, String name, Tui tui, Path templatesDir) throws IOException {
        Objects.requireNonNull(cwd, "cwd");
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(templatesDir, "templatesDir");
        if (tui == null) tui = Tui.NOOP;

        tui.info("Validating arguments");
        validateName(name);
        validateGroupId(groupId);

        // Used for both the Java class name and the file name, which must agree for the generated
        // source to compile.
        String pascalName = toPascalCase(name);   // "hello_world" → "HelloWorld"
        String javaModule = pascalName;
        String pkg = groupId;
        // "com.example" becomes "com/example", matching the Java source tree layout for the
        // package.
        String pkgPath = pkg.replace('.', '/');

        // Tokens shared across {pom,package.yaml,*.aus,*.java}.
        Map<String, String> tokens = tokens(name, groupId, "jvm");
        // Added after the base tokens; LinkedHashMap keeps insertion order, and that order decides
        // which replace runs first in writeTemplate.
        tokens.put("pascalName", pascalName);
        tokens.put("javaModule", javaModule);
        tokens.put("package",    pkg);

        Path absCwd = cwd.toAbsolutePath();

        // Project-root files.
        Path pomPath        = absCwd.resolve("pom.xml");
        Path licensePath    = absCwd.resolve("LICENSE.txt");
        Path readmePath     = absCwd.resolve("README.md");
        Path manifestPath   = absCwd.resolve("package.yaml");
        Path gitignorePath  = absCwd.resolve(".gitignore");
        Path libDir         = absCwd.resolve("lib");
        Path packageFilesDir = absCwd.resolve("package-files");

        // Source / test / resources directories.
        Path mainAusDir     = absCwd.resolve("src/main/aus/" + name);
        Path mainAusFile    = mainAusDir.resolve(name + ".aus");
        Path mainJavaDir    = absCwd.resolve("src/main/java/" + pkgPath);
        Path mainJavaFile   = mainJavaDir.resolve(javaModule + ".java");
        Path testAusDir     = absCwd.resolve("src/test/aus");
        // The test entry sits at the project root, not under src/test/aus.
        Path testAusEntry   = absCwd.resolve(name + "-test.aus");
        Path testJavaDir    = absCwd.resolve("src/test/java");
        Path testJavaFile   = testJavaDir.resolve("Tests.java");

        // Fourteen ticks for fifteen writes: the two test templates share one done++, so this
        // total must match that count, not the number of files.
        int totalSteps = 14;
        int done = 0;

        tui.startStatus("Generating " + name);
        try {
            // Directories (parent dirs auto-created by mkdirs).
            tui.info("Creating project skeleton");
            // Directories are created before any file is written, because writeTemplate does not
            // create parent directories.
            mkdirs(libDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            mkdirs(packageFilesDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            mkdirs(mainAusDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            mkdirs(mainJavaDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            mkdirs(testAusDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            mkdirs(testJavaDir, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.info("Writing manifest and license");
            writeTemplate(templatesDir, "package.yaml", tokens, manifestPath, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            writeRaw(templatesDir, "LICENSE.txt", licensePath, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            writeReadme(readmePath, name, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.info("Writing build files");
            writeTemplate(templatesDir, "pom.xml", tokens, pomPath, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            writeDefaultGitignore(gitignorePath, name, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.info("Writing source files");
            writeTemplate(templatesDir, "module.aus", tokens, mainAusFile, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            writeTemplate(templatesDir, "Module.java", tokens, mainJavaFile, tui); done++;
            tui.tickStatus(percent(done, totalSteps));
            // Shares the following tick; no done++ here.
            writeTemplate(templatesDir, "test.aus", tokens, testAusEntry, tui);
            writeTemplate(templatesDir, "Tests.java", tokens, testJavaFile, tui); done++;
            tui.tickStatus(percent(done, totalSteps));

            tui.success("Generated " + name);
        } finally {
            tui.endStatus(null);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Template I/O
    // ──────────────────────────────────────────────────────────────

    /** Build the standard token map. {@code type} + {@code groupId}
     *  drive resources whose content differs by archetype shape. */
    private static Map<String, String> tokens(String name, String groupId, String type) {
        // LinkedHashMap so substitution order follows insertion order.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("type", type);
        // The key is left out rather than mapped to null; String.replace would throw on a null
        // replacement.
        if (groupId != null) out.put("groupId", groupId);
        return out;
    }

    /**
     * Read a template from {@code templatesDir/<resourceName>},
     * substitute every {@code ${key}} with the matching value in
     * {@code tokens}, and write the result to {@code target}.
     * Parent dirs are NOT auto-created — callers should have
     * created them via {@link #mkdirs} already.
     *
     * <p>If {@code target} already exists a {@code warning} is
     * emitted and the file is left untouched, so re-running the
     * generator does not overwrite existing files.
     */
    private static void writeTemplate(Path templatesDir, String resourceName,
                                      Map<String, String> tokens, Path target,
                                      Tui tui) throws IOException {
        // The existence check comes before the template read, so an existing target is skipped
        // even if the template is missing.
        if (skipIfExists(target, tui)) return;
        Path src = templatesDir.resolve(resourceName);
        String text = Files.readString(src, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            // One literal pass per token, not a regex. A value holding another "${key}" may be
            // expanded by a later token's pass, and unknown placeholders stay as they are.
            text = text.replace("${" + e.getKey() + "}", e.getValue());
        }
        // Applies only when the target is absent; the file is created new.
        Files.writeString(target, text, StandardCharsets.UTF_8);
        tui.info("Wrote " + target);
    }

    /** Copy a template file byte-for-byte (no substitution). Used
     *  for static resources like LICENSE.txt. Honors the same
     *  skip-if-exists semantics as {@link #writeTemplate}. */
    private static void writeRaw(Path templatesDir, String resourceName,
                                 Path target, Tui tui) throws IOException {
        if (skipIfExists(target, tui)) return;
        Path src = templatesDir.resolve(resourceName);
        // Files.copy with no options throws FileAlreadyExistsException if the target appears
        // between the check and the copy.
        Files.copy(src, target);
        tui.info("Wrote " + target);
    }

    /**
     * If {@code target} exists, emit a warning and return true
     * (caller should return without writing). Otherwise return
     * false.
     */
    private static boolean skipIfExists(Path target, Tui tui) {
        // Check and write are separate steps, not one atomic operation.
        if (Files.exists(target)) {
            tui.warning("skipping existing " + target);
            return true;
        }
        return false;
    }

    /** Resources location for production callers, relative to the
     *  assembly base path. */
    private static Path defaultTemplatesDir() {
        // The folder is found next to the jar or classes directory, not relative to cwd.
        return Path.of(getAssemblyBasePath(), "archetype", "resources");
    }

    // ──────────────────────────────────────────────────────────────
    // Directory + small text writers
    // ──────────────────────────────────────────────────────────────

    private static void mkdirs(Path dir, Tui tui) throws IOException {
        // Creates missing parents and succeeds if the directory already exists, so re-runs do not
        // fail here.
        Files.createDirectories(dir);
        tui.info("Created " + dir + "/");
    }

    private static void writeSimpleEntryAus(Path target, String name, Tui tui) throws IOException {
        if (skipIfExists(target, tui)) return;
        String pascal = toPascalCase(name);
        String text =
            "/**\n" +
            " * " + name + " \u2014 entry .aus file.\n" +
            " *\n" +
            " * Replace the body of hello() with the package's\n" +
            " * actual functionality. Run `apac -p " + name + "` to\n" +
            " * package this directory into a publishable zip.\n" +
            " */\n" +
            "class " + pascal + " {\n" +
            "    public hello() {\n" +
            "        return \"hello from " + name + "\";\n" +
            "    }\n" +
            "}\n";
        Files.writeString(target, text, StandardCharsets.UTF_8);
        tui.info("Wrote " + target);
    }

    private static void writeReadme(Path target, String name, Tui tui) throws IOException {
        if (skipIfExists(target, tui)) return;
        Files.writeString(target, "# " + name + "\n", StandardCharsets.UTF_8);
        tui.info("Wrote " + target);
    }

    private static void writeSimpleGitignore(Path target, Tui tui) throws IOException {
        if (skipIfExists(target, tui)) return;
        String text =
            "# apac install artifacts\n" +
            ".aussom/\n" +
            "aussom.lock\n" +
            "\n" +
            "# Built package zips (apac -p output)\n" +
            "*.zip\n" +
            "\n" +
            "# IDE / OS files\n" +
            ".idea/\n" +
            "*.iml\n" +
            ".vscode/\n" +
            ".DS_Store\n" +
            "*.swp\n";
        Files.writeString(target, text, StandardCharsets.UTF_8);
        tui.info("Wrote " + target);
    }

    private static void writeDefaultGitignore(Path target, String name, Tui tui) throws IOException {
        if (skipIfExists(target, tui)) return;
        String text =
            "# Maven\n" +
            "target/\n" +
            "pom.xml.tag\n" +
            "pom.xml.releaseBackup\n" +
            "pom.xml.versionsBackup\n" +
            "pom.xml.next\n" +
            "release.properties\n" +
            "dependency-reduced-pom.xml\n" +
            "\n" +
            "# Rebuilt apac package directory\n" +
            "/" + name + "/\n" +
            "\n" +
            "# Generated docs\n" +
            "docs/\n" +
            "\n" +
            "# apac install artifacts\n" +
            ".aussom/\n" +
            "aussom.lock\n" +
            "\n" +
            "# IDE / OS files\n" +
            ".idea/\n" +
            "*.iml\n" +
            ".settings/\n" +
            ".classpath\n" +
            ".project\n" +
            ".vscode/\n" +
            ".DS_Store\n" +
            "*.swp\n";
        Files.writeString(target, text, StandardCharsets.UTF_8);
        tui.info("Wrote " + target);
    }

    // ──────────────────────────────────────────────────────────────
    // Validation + helpers
    // ──────────────────────────────────────────────────────────────

    private static void validateName(String name) {
        // The length check runs first, so the message says exactly which rule failed.
        if (name.isEmpty() || name.length() > NAME_MAX) {
            throw new IllegalArgumentException(
                "package name '" + name + "' must be 1-" + NAME_MAX + " characters");
        }
        if (!NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException(
                "package name '" + name + "' must start with a lowercase letter " +
                "and contain only lowercase letters, digits, and underscores " +
                "(no hyphens)");
        }
    }

    private static void validateGroupId(String groupId) {
        // isEmpty is already covered by the pattern, which needs at least one letter; segments
        // like "a..b" or a trailing dot are rejected.
        if (groupId.isEmpty() || !GROUP_PATTERN.matcher(groupId).matches()) {
            throw new IllegalArgumentException(
                "Maven groupId '" + groupId + "' must be a dotted identifier " +
                "(e.g. com.example), each segment starting with a letter");
        }
    }

    /**
     * Convert a snake_case package name to a PascalCase Java
     * class name (e.g. {@code hello_world → HelloWorld},
     * {@code foo → Foo}).
     */
    private static String toPascalCase(String name) {
        // Validated names are never empty; this guard only protects direct callers.
        if (name.isEmpty()) return name;
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Underscores are dropped and capitalise the next char; "a__b" becomes "AB". A
            // trailing "_" just vanishes.
            if (c == '_') {
                upper = true;
                continue;
            }
            // Only the first char of each segment changes; "fooBar" stays "FooBar" and digits pass
            // through.
            sb.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return sb.toString();
    }

    private static int percent(int done, int total) {
        // Guards against divide-by-zero. Integer division rounds down, e.g. 3 of 14 gives 21.
        if (total <= 0) return 100;
        int p = (done * 100) / total;
        if (p < 0) return 0;
        if (p > 100) return 100;
        return p;
    }

    /**
     * Resolve the absolute path of the directory holding this
     * class's code source (the jar's directory, or the classes
     * directory itself), with a trailing separator. The location is
     * URL-decoded so paths with spaces still resolve. Falls back to
     * {@code "./"} on any failure.
     */
    static String getAssemblyBasePath() {
        try {
            String raw = Arcgen.class.getProtectionDomain().
                getCodeSource().getLocation().getPath();
            // Turns URL escapes like %20 into real characters. A '+' in the path is a literal plus
            // in a URL path, so it is escaped first to keep it from becoming a space.
            String decoded = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
            File file = new File(decoded);
            // A jar gives its parent directory; an exploded classes directory is used as is.
            File baseDir = file.isDirectory() ? file : file.getParentFile();
            if (baseDir == null) {
                return "." + File.separator;
            }
            return baseDir.getAbsolutePath() + File.separator;
        } catch (Throwable t) {
            return "." + File.separator;
        }
    }
}
