package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Uninstalls a package. Three steps, in this order:
 *
 * <ol>
 *   <li>Scan every installed {@code package.yaml} under the modules directory.
 *       Any package that declares the target as a dependency is reported as
 *       a {@link Dependent} via the {@link Tui} warning channel; the warning
 *       is informational only.</li>
 *   <li>Delete {@code <modulesDir>/<name>/} recursively. If the target is
 *       not on disk, this is a no-op (the lockfile may still record it,
 *       which the next step covers).</li>
 *   <li>Remove the {@code <name>} key from the lockfile. No-op if the lockfile
 *       does not list the target.</li>
 * </ol>
 *
 * <p>If both the lockfile entry and the on-disk directory are missing, the
 * uninstall refuses with a {@link PackageNotInstalledException} rather than
 * silently no-oping.</p>
 */
public final class Uninstaller {

    /** A package that declares a dependency on the one being uninstalled. */
    public static final class Dependent {
        public final String name;
        public final String version;
        public final String declaredRange;

        Dependent(String name, String version, String declaredRange) {
            this.name = name;
            this.version = version;
            this.declaredRange = declaredRange;
        }

        @Override public String toString() {
            return name + "@" + version + " declares " + declaredRange;
        }
    }

    /** Thrown when the target package is not installed at all. */
    public static final class PackageNotInstalledException extends RuntimeException {
        public PackageNotInstalledException(String message) { super(message); }
    }

    private final Path modulesDir;
    private final Path lockfilePath;

    /**
     * @param modulesDir   directory containing installed packages
     *                     (project's {@code .aussom/modules/}).
     * @param lockfilePath path to {@code aussom.lock}. May not exist; the
     *                     uninstaller writes it back only when it has to
     *                     remove an entry.
     */
    public Uninstaller(Path modulesDir, Path lockfilePath) {
        this.modulesDir = Objects.requireNonNull(modulesDir, "modulesDir");
        this.lockfilePath = Objects.requireNonNull(lockfilePath, "lockfilePath");
    }

    /** Convenience for the project-rooted form. */
    public Uninstaller(Path projectDir) {
        this(projectDir.resolve(".aussom").resolve("modules"),
                projectDir.resolve("aussom.lock"));
    }

    /**
     * Factory for global scope. Uses {@link SystemGlobals} for the modules
     * directory; the global lockfile lives alongside the modules dir.
     */
    public static Uninstaller forGlobal() {
        Path m = SystemGlobals.getModulesDir();
        // The global lockfile lives inside the modules directory, not beside a project.
        return new Uninstaller(m, m.resolve("aussom.lock"));
    }

    /**
     * Uninstalls {@code name} using a TUI noop.
     *
     * @return list of installed packages that declared {@code name} as a
     *         dependency at uninstall time. May be empty.
     * @throws PackageNotInstalledException if neither the lockfile entry nor
     *                                      the on-disk directory exists.
     */
    public List<Dependent> uninstall(String name) throws IOException {
        return uninstall(name, Tui.NOOP);
    }

    /**
     * Uninstalls {@code name} and emits per-step progress + per-dependent
     * warnings via {@code tui}.
     */
    public List<Dependent> uninstall(String name, Tui tui) throws IOException {
        Objects.requireNonNull(name, "name");
        // A null Tui becomes the no-op Tui, as in the single-argument overload.
        if (tui == null) tui = Tui.NOOP;

        Path packageDir = modulesDir.resolve(name);
        Lockfile lock = readLockfile();
        // Installed state is read once before any change, so the steps below act on this snapshot.
        boolean inLockfile = (lock.get(name) != null);
        boolean onDisk = Files.isDirectory(packageDir);

        // Either record alone is enough to go ahead, so half-removed installs can still be cleaned
        // up.
        if (!inLockfile && !onDisk) {
            throw new PackageNotInstalledException(
                    "package '" + name + "' is not installed");
        }

        tui.info("Uninstalling " + name);
        tui.startStatus("Uninstalling " + name);
        try {
            // 1. Scan for dependents BEFORE deleting so we still see the target.
            List<Dependent> dependents = scanDependents(name);
            for (Dependent d : dependents) {
                tui.warning(d.toString());
            }
            tui.tickStatus(40);

            // 2. Delete the installed directory if present.
            if (onDisk) {
                Installer.deleteRecursive(packageDir);
            }
            tui.tickStatus(80);

            // 3. Drop the lockfile entry if present.
            if (inLockfile) {
                // The lockfile is rewritten only when an entry was removed, so a missing lockfile
                // is not created.
                lock.remove(name);
                writeLockfile(lock);
            }
            tui.tickStatus(100);

            tui.success("Uninstalled " + name);
            return dependents;
        } finally {
            tui.endStatus(null);
        }
    }

    /**
     * Walks every immediate child of {@link #modulesDir} that has a
     * {@code package.yaml} and reports the ones whose {@code dependencies}
     * map declares {@code target}. Children without a parseable manifest
     * are silently skipped.
     */
    private List<Dependent> scanDependents(String target) throws IOException {
        // A missing modules directory means there are no dependents, not an error.
        if (!Files.isDirectory(modulesDir)) return Collections.emptyList();
        List<Dependent> out = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modulesDir)) {
            for (Path child : stream) {
                if (!Files.isDirectory(child)) continue;
                String otherName = child.getFileName().toString();
                // The target's own manifest is skipped so it is never reported as depending on
                // itself.
                if (otherName.equals(target)) continue;
                Path manifestPath = child.resolve("package.yaml");
                if (!Files.isRegularFile(manifestPath)) continue;
                PackageYaml manifest;
                try {
                    manifest = PackageYaml.read(manifestPath);
                } catch (Exception ignored) {
                    continue;
                }
                String range = manifest.getDependencies().get(target);
                if (range != null) {
                    // The reported name is the directory name, not the name inside the manifest.
                    out.add(new Dependent(otherName, manifest.getVersion(), range));
                }
            }
        }
        return out;
    }

    public Path modulesDir() { return modulesDir; }

    public Path lockfilePath() { return lockfilePath; }

    private Lockfile readLockfile() throws IOException {
        if (!Files.isRegularFile(lockfilePath)) {
            return new Lockfile();
        }
        return Lockfile.read(lockfilePath);
    }

    private void writeLockfile(Lockfile lock) throws IOException {
        Path parent = lockfilePath.getParent();
        if (parent != null) {
            // Parent directories are created because the lockfile may not exist yet.
            Files.createDirectories(parent);
        }
        lock.write(lockfilePath);
    }
}
