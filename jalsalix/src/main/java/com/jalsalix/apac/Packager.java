/*
 * Turns a package source directory into <name>-<version>.zip. packageInto checks the directories,
 * then parses package.yaml through PackageYaml, requires a non-empty LICENSE.txt, and inventories
 * the tree with scanSource. The inventory is then checked against the manifest's type. writeZip
 * stores every scanned file and then adds a generated Markdown doc for each .aus file, writing
 * into a .part file that is moved over the final name only after it is complete. Every validation
 * failure is thrown as the unchecked PackageValidationException carrying a short code; filesystem
 * errors surface as IOException.
 */
package com.jalsalix.apac;

import com.aussom.DefaultLoggingImpl;
import com.aussom.stdlib.console;
import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Validates a local package source directory and zips it into
 * {@code <name>-<version>.zip}, by default in the caller's CWD.
 */
public final class Packager {

    /**
     * The license must be a non-empty regular file at the source root. Like any other file in the
     * tree, it is also copied into the zip.
     */
    private static final String LICENSE_FILE = "LICENSE.txt";

    static {
        // Register a console logger with the Aussom console library.
        DefaultLoggingImpl logger = new DefaultLoggingImpl();
        logger.setLevel(DefaultLoggingImpl.INFO);
        // Runs once, when the class is initialised, before any packaging method executes.
        console.get().register(logger);
    }

    /**
     * Appended to each type_mismatch message so the user sees what each type permits.
     */
    private static final String ALLOWED_TYPES_HINT =
            " (allowed types: pure = .aus only, jvm = .aus + .jar,"
                    + " native = .aus + .jar + native libs)";

    private Packager() {}

    // ===============================================================
    // Public API
    // ===============================================================

    /** Convenience overload: packages into the JVM's CWD. */
    public static Path packageToCwd(Path source) throws IOException {
        // The overloads all end in packageInto with a non-null Tui, defaulting to Tui.NOOP.
        return packageToCwd(source, Tui.NOOP);
    }

    /** TUI-aware overload. */
    public static Path packageToCwd(Path source, Tui tui) throws IOException {
        // An empty path made absolute resolves to the JVM's current working directory.
        Path cwd = Path.of("").toAbsolutePath();
        return packageInto(source, cwd, tui);
    }

    /** Two-arg overload; packages without TUI output ({@link Tui#NOOP}). */
    public static Path packageInto(Path source, Path outputDir) throws IOException {
        return packageInto(source, outputDir, Tui.NOOP);
    }

    /**
     * Validates {@code source}, then writes {@code <name>-<version>.zip} into
     * {@code outputDir}. Returns the path of the resulting zip.
     * Streams status and filename updates to {@code tui} throughout;
     * a null {@code tui} falls back to {@link Tui#NOOP}.
     *
     * @throws PackageValidationException when any check fails
     * @throws IOException                for filesystem errors
     */
    public static Path packageInto(Path source, Path outputDir, Tui tui) throws IOException {
        if (tui == null) tui = Tui.NOOP;
        // A null source and a non-directory source share the same error code.
        if (source == null || !Files.isDirectory(source)) {
            throw new PackageValidationException(
                    "source_not_a_directory",
                    "source must be a directory: " + source);
        }
        if (outputDir == null || !Files.isDirectory(outputDir)) {
            throw new PackageValidationException(
                    "output_dir_invalid",
                    "output directory must exist: " + outputDir);
        }

        tui.info("Validating " + source);

        Path manifestPath = source.resolve("package.yaml");
        if (!Files.isRegularFile(manifestPath)) {
            throw new PackageValidationException(
                    "manifest_missing",
                    "package.yaml not found at the source root: " + source);
        }
        PackageYaml manifest;
        try {
            // Manifest content errors arrive as IllegalArgumentException and become
            // manifest_invalid. IOException from reading the file propagates unchanged.
            manifest = PackageYaml.read(manifestPath);
        } catch (IllegalArgumentException ex) {
            throw new PackageValidationException("manifest_invalid", ex.getMessage(), ex);
        }

        Path licensePath = source.resolve(LICENSE_FILE);
        if (!Files.isRegularFile(licensePath)) {
            throw new PackageValidationException(
                    "license_file_missing",
                    LICENSE_FILE + " is missing at the source root");
        }
        // An empty file is reported with the same code as a missing one, so callers need only one
        // case.
        if (Files.size(licensePath) == 0) {
            throw new PackageValidationException(
                    "license_file_missing",
                    LICENSE_FILE + " is empty");
        }

        SourceScan scan = scanSource(source);

        // Runs before anything is written, so a type mismatch leaves the output directory
        // untouched.
        validateTypeAgainstContents(manifest.getType(), scan);

        if (scan.hasLocalDocsDir) {
            tui.warning(
                    "local docs/ directory at " + source.resolve("docs")
                            + " is ignored; apac generates docs/ from the .aus sources at package time.");
        }

        // The version string is used exactly as written in the manifest. For example, name my_pkg
        // and version 1.0.0 give my_pkg-1.0.0.zip.
        Path output = outputDir.resolve(manifest.getName() + "-" + manifest.getVersion() + ".zip");
        // When the output directory lies in the source tree, an earlier run's zip is not packaged.
        scan.entries.removeIf(rel -> source.resolve(rel).toAbsolutePath().normalize()
                .equals(output.toAbsolutePath().normalize()));

        tui.startStatus("Packaging " + manifest.getName());
        // The zip is written to a temporary file beside output and moved over it only when
        // complete, so a failure halfway through doc generation leaves any earlier zip intact.
        Path partial = outputDir.resolve(output.getFileName() + ".part");
        try {
            tui.tickStatus(30);
            writeZip(source, scan.entries, scan.ausFiles, partial, tui);
            // REPLACE_EXISTING lets a repeat run overwrite an earlier zip of the same name.
            Files.move(partial, output, StandardCopyOption.REPLACE_EXISTING);
            tui.tickStatus(100);
            tui.success("Wrote " + output.getFileName());
        } finally {
            // After a successful move the partial file no longer exists, so this is a no-op; after
            // a failure it removes the half-written file. endStatus runs on both paths.
            Files.deleteIfExists(partial);
            tui.endStatus(null);
        }

        return output;
    }

    // ===============================================================
    // Validation
    // ===============================================================

    /** Bundles the on-disk inventory the packager cares about. */
    private static final class SourceScan {
        /**
         * Both lists hold paths relative to the source root; scanSource sorts them before
         * returning.
         */
        List<Path> entries = new ArrayList<>();
        List<Path> ausFiles = new ArrayList<>();
        boolean hasJar = false;
        boolean hasNative = false;
        boolean hasLocalDocsDir = false;
    }

    private static SourceScan scanSource(Path source) throws IOException {
        SourceScan scan = new SourceScan();

        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Relativizing the root against itself gives an empty path, so the root is always
                // walked.
                Path rel = source.relativize(dir);
                if (rel.toString().isEmpty()) {
                    return FileVisitResult.CONTINUE;
                }
                String first = rel.getName(0).toString();
                // Skipping the subtree means nothing under .aussom is visited or zipped.
                if (".aussom".equals(first)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Only a top-level docs directory is dropped, because writeZip generates docs/
                // entries itself; a nested dir such as lib/docs is packaged normally.
                if (rel.getNameCount() == 1 && "docs".equals(first)) {
                    scan.hasLocalDocsDir = true;
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (Files.isSymbolicLink(dir)) {
                    // PackageValidationException is unchecked, so it can be thrown from the
                    // visitor and escape walkFileTree, aborting the scan.
                    throw new PackageValidationException(
                            "zip_unsafe_entry",
                            "symbolic link in source tree: " + rel);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path rel = source.relativize(file);
                String relStr = toForwardSlashes(rel);
                String first = rel.getName(0).toString();
                // Covers a plain file named .aussom at the root, which preVisitDirectory never
                // sees.
                if (".aussom".equals(first)) {
                    return FileVisitResult.CONTINUE;
                }
                // Compares the full relative path, so only a root-level aussom.lock is skipped; a
                // nested one is packaged.
                if ("aussom.lock".equals(relStr)) {
                    return FileVisitResult.CONTINUE;
                }
                if (Files.isSymbolicLink(file)) {
                    throw new PackageValidationException(
                            "zip_unsafe_entry",
                            "symbolic link in source tree: " + relStr);
                }
                scan.entries.add(rel);
                // Extension checks are case-insensitive, so "Lib.JAR" sets hasJar and "Main.AUS"
                // is treated as a .aus file.
                String lower = relStr.toLowerCase();
                if (lower.endsWith(".jar")) {
                    scan.hasJar = true;
                }
                if (isNativeLibrary(relStr)) {
                    scan.hasNative = true;
                }
                if (lower.endsWith(".aus")) {
                    scan.ausFiles.add(rel);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Sorting on the forward-slash form makes zip entry order the same on every platform and
        // filesystem.
        scan.entries.sort((a, b) -> toForwardSlashes(a).compareTo(toForwardSlashes(b)));
        scan.ausFiles.sort((a, b) -> toForwardSlashes(a).compareTo(toForwardSlashes(b)));
        return scan;
    }

    /** Recognises .so (including versioned .so.N), .dylib and .dll files. */
    private static boolean isNativeLibrary(String relPath) {
        String lower = relPath.toLowerCase();
        // The ".so." test catches versioned libraries; for example, libfoo.so.1 counts as native.
        return lower.endsWith(".so")
                || lower.contains(".so.")
                || lower.endsWith(".dylib")
                || lower.endsWith(".dll");
    }

    private static void validateTypeAgainstContents(PackageYaml.PackageType type, SourceScan scan) {
        // When both kinds are present, the suggested type is native, since native permits jars
        // too. Example: a pure package with only a .jar gets "forbids JARs" and a suggestion of
        // 'jvm'.
        if (type == PackageYaml.PackageType.PURE && (scan.hasJar || scan.hasNative)) {
            String found;
            if (scan.hasJar && scan.hasNative) {
                found = "JARs and native libraries";
            } else if (scan.hasJar) {
                found = "JARs";
            } else {
                found = "native libraries";
            }
            throw new PackageValidationException(
                    "type_mismatch",
                    "type 'pure' forbids " + found + "; change package.yaml's 'type:' to "
                            + "'"
                            + (scan.hasNative ? "native" : "jvm")
                            + "'"
                            + ALLOWED_TYPES_HINT);
        }
        // NATIVE has no check, so it accepts any mix of content.
        if (type == PackageYaml.PackageType.JVM && scan.hasNative) {
            throw new PackageValidationException(
                    "type_mismatch",
                    "type 'jvm' forbids native libraries;"
                            + " change package.yaml's 'type:' to 'native'"
                            + ALLOWED_TYPES_HINT);
        }
    }

    // ===============================================================
    // Zipping
    // ===============================================================

    private static void writeZip(Path source, List<Path> entries, List<Path> ausFiles, Path output, Tui tui) throws IOException {
        // Regular files are written first, in sorted order, and generated docs follow, in the
        // sorted order of the .aus files.
        try (ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(output))) {
            for (Path rel : entries) {
                // Zip entry names use '/' regardless of the platform separator.
                ZipEntry entry = new ZipEntry(toForwardSlashes(rel));
                zout.putNextEntry(entry);
                Files.copy(source.resolve(rel), zout);
                zout.closeEntry();
            }
            // Generate API-reference docs for every .aus file in the source tree
            // and write them under docs/<same-relative-path-without-.aus>.md.
            // The directory structure is preserved so e.g. math/vector/vector2d.aus
            // becomes docs/math/vector/vector2d.md.
            for (Path ausRel : ausFiles) {
                Path absSource = source.resolve(ausRel);
                String relStr = toForwardSlashes(ausRel);
                // Strips the last four characters, which is correct for any case of the extension;
                // for example, Main.AUS becomes docs/Main.md.
                String docEntryName = "docs/"
                        + relStr.substring(0, relStr.length() - ".aus".length())
                        + ".md";
                String markdown;
                try {
                    // Any failure here aborts the whole zip. packageInto then deletes the partial
                    // file, and the earlier zip is left as it was.
                    markdown = com.jalsalix.aussom.Main.getAussomdocMarkdown(absSource.toString());
                } catch (Exception ex) {
                    // Surface as a typed packaging error; docs are never silently dropped.
                    throw new PackageValidationException(
                            "doc_generation_failed",
                            "failed to generate API docs for " + relStr + ": " + ex.getMessage(),
                            ex);
                }
                ZipEntry entry = new ZipEntry(docEntryName);
                zout.putNextEntry(entry);
                // Doc content is written as UTF-8 bytes.
                zout.write(markdown.getBytes(StandardCharsets.UTF_8));
                zout.closeEntry();
                tui.success("Generated " + docEntryName);
            }
        }
    }

    /** Returns the path joined with forward slashes on every platform. */
    private static String toForwardSlashes(Path rel) {
        // Builds the name from each path element rather than from Path.toString, so Windows
        // backslashes never reach a zip entry name.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rel.getNameCount(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(rel.getName(i));
        }
        return sb.toString();
    }

    // ===============================================================
    // Errors
    // ===============================================================

    /**
     * Thrown when local package validation fails. {@link #code()} returns a
     * stable machine-readable error code.
     */
    public static final class PackageValidationException extends RuntimeException {
        /**
         * Short machine-readable code, such as manifest_missing or type_mismatch, kept separate
         * from the human-readable message.
         */
        private final String code;

        public PackageValidationException(String code, String message) {
            super(message);
            this.code = code;
        }

        public PackageValidationException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public String code() { return code; }
    }
}
