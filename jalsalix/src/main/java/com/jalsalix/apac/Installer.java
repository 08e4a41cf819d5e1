package com.jalsalix.apac;

import com.jalsalix.apac.VersionRange.Version;
import com.jalsalix.apac.resolve.Solver;
import com.jalsalix.apac.tui.Tui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip extractor / lockfile writer. Three flows: from a local zip, from a registry (full resolve), and from a registry forced pin. Path layout:
 * &lt;modulesDir&gt;/&lt;name&gt;.
 */
public final class Installer {

    /** 0644 file perms applied after extraction (POSIX only). */
    private static final Set<PosixFilePermission> FILE_PERMS =
            PosixFilePermissions.fromString("rw-r--r--");

    /** 0755 dir perms applied after extraction (POSIX only). */
    private static final Set<PosixFilePermission> DIR_PERMS =
            PosixFilePermissions.fromString("rwxr-xr-x");

    /**
     * Both paths are fixed at construction; every install, lockfile read and lockfile write in
     * this instance uses them.
     */
    private final Path modulesDir;
    private final Path lockfilePath;

    /**
     * Neither path may be null. The directories are not created here; install and write calls
     * create them when needed.
     */
    public Installer(Path modulesDir, Path lockfilePath) {
        this.modulesDir = Objects.requireNonNull(modulesDir, "modulesDir");
        this.lockfilePath = Objects.requireNonNull(lockfilePath, "lockfilePath");
    }

    /**
     * Resolve modules/lockfile paths under a project directory ({@code <projectDir>/.aussom/modules/} and {@code <projectDir>/aussom.lock}).
     *
     * @param projectDir Project root.
     */
    public Installer(Path projectDir) {
        // Project layout: modules go under <projectDir>/.aussom/modules and the lockfile sits at
        // <projectDir>/aussom.lock, beside the .aussom directory rather than inside it.
        this(projectDir.resolve(".aussom").resolve("modules"), projectDir.resolve("aussom.lock"));
    }

    /** Rooted at the SystemGlobals modules dir, with the lockfile inside it. */
    public static Installer forGlobal() {
        // The global layout keeps the lockfile inside the modules directory itself.
        Path m = SystemGlobals.getModulesDir();
        return new Installer(m, m.resolve("aussom.lock"));
    }

    /**
     * Install a local zip whose name and version come from package.yaml inside the archive.
     *
     * @param zipPath Path to the .zip file on disk.
     * @param forced  Carried into the lockfile entry.
     * @return Install result.
     */
    public InstallResult installLocalZip(Path zipPath, boolean forced) throws IOException {
        return installLocalZip(zipPath, forced, Tui.NOOP);
    }

    /** Same as installLocalZip(Path, boolean) but emits a progress spinner via the supplied Tui. */
    public InstallResult installLocalZip(Path zipPath, boolean forced, Tui tui) throws IOException {
        // A null Tui becomes the no-op UI, so the calls below never need null checks.
        if (tui == null) tui = Tui.NOOP;
        tui.info("Reading " + zipPath.getFileName());
        LocalZip provider = LocalZip.fromFile(zipPath);
        return installFromProvider(provider, forced, tui);
    }

    /** Install from a preloaded LocalZip. */
    InstallResult installFromProvider(LocalZip provider, boolean forced) throws IOException {
        return installFromProvider(provider, forced, Tui.NOOP);
    }

    InstallResult installFromProvider(LocalZip provider, boolean forced, Tui tui) throws IOException {
        if (tui == null) tui = Tui.NOOP;
        String name = provider.name();
        Version version = provider.version();
        // The bytes are fetched before the status is started, so a fetch failure never leaves a
        // status open.
        byte[] bytes = provider.fetchZip(name, version);
        tui.startStatus("Installing " + name);
        try {
            Path packageDir = packageDir(name);
            // If the package directory already exists, its old contents are always removed before
            // extraction.
            if (Files.exists(packageDir)) {
                // Local installs are manual: always wipe first so the result
                // exactly mirrors the new zip.
                deleteRecursive(packageDir);
            }
            // The directory must exist before extraction, even for a zip with no directory
            // entries.
            Files.createDirectories(packageDir);
            // The progress ticks are fixed milestones: 20 before extraction, 80 after it, 100 once
            // the lockfile is written.
            tui.tickStatus(20);
            extractZip(bytes, packageDir);
            tui.tickStatus(80);
            // The lockfile is written only after extraction succeeds, so a failed extraction
            // leaves the lockfile unchanged.
            writeLockfileEntry(name, version, forced);
            tui.tickStatus(100);
            tui.success("Installed " + name + "@" + version);
            return new InstallResult(name, version, packageDir);
        } finally {
            // endStatus runs on success and on any exception from the try block.
            tui.endStatus(null);
        }
    }

    /**
     * Resolve and install a package + its transitive dependencies.
     *
     * Unforced mode: if a matching version is already installed, nothing is done. Otherwise the new root is resolved together with every lockfile entry pinned to its current version.
     *
     * Forced mode: the top-level package gets the first registry version matching the range; other lockfile entries keep their pinned versions.
     *
     * @param name     Top-level package name.
     * @param range    Range constraint applied to the top-level package.
     * @param forced   If true, skip the already-installed check and the resolver for the top-level package.
     * @param tui      UI to emit status to.
     * @param registry Registry client (in production) or a fake.
     */
    public void installFromRegistry(String name, VersionRange range, boolean forced, Tui tui, PackageProvider registry) throws IOException {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(registry, "registry");
        if (tui == null) tui = Tui.NOOP;

        // Installed reflects what is on disk under modulesDir. The Composite combines it with the
        // registry for the solver and the fetches.
        Installed installed = new Installed(modulesDir);
        Composite provider = new Composite(installed, registry);

        // Phase 1: already installed? Normal mode short-circuits.
        if (!forced) {
            Version installedVersion = installedVersionOrNull(installed, name);
            // A version that is installed but outside the range does not short-circuit; it falls
            // through to a full resolve.
            if (installedVersion != null && range.contains(installedVersion)) {
                tui.success(name + "@" + installedVersion + " already installed.");
                return;
            }
        }

        // Phase 2: startStatus before resolver I/O.
        tui.startStatus("Resolving " + name);
        try {
            tui.info("Resolving " + name);

            // Phase 3: resolve.
            Map<String, Version> resolved;
            if (forced) {
                // Top-level package: first registry version in range, no solver.
                Version pick = pickHighestMatching(registry, name, range);
                if (pick == null) {
                    throw new IOException("no version of " + name + " matches " + range);
                }
                resolved = new LinkedHashMap<>();
                resolved.put(name, pick);

                // Every other lockfile entry is kept at its pinned version.
                Lockfile lock = readLockfile();
                for (Lockfile.Entry e : lock.entries()) {
                    // The top-level name is skipped so its lockfile pin cannot overwrite the
                    // version just picked.
                    if (e.getName().equals(name)) continue;
                    // Pinned versions are taken as stored, without checking that the pinned
                    // packages are still compatible.
                    resolved.put(e.getName(), Version.parse(e.getVersion()));
                }
            } else {
                // Build root ranges: top-level + every lockfile entry as a pin.
                Map<String, VersionRange> roots = new LinkedHashMap<>();
                roots.put(name, range);
                Lockfile existingLock = readLockfile();
                for (Lockfile.Entry e : existingLock.entries()) {
                    if (e.getName().equals(name)) continue;
                    // Each pin becomes a range parsed from its exact version string, so the solver
                    // must keep every locked package where it is.
                    roots.put(e.getName(), VersionRange.parse(e.getVersion()));
                }
                // The solver fetches through the Composite, so installed packages can satisfy it
                // without registry I/O.
                Solver solver = new Solver(provider, roots);
                resolved = solver.solve();
            }

            // Phase 4: fetch + extract whatever isn't already installed at the resolved version.
            tui.startStatus("Installing " + name);
            // Each tick is sent before its package is handled, so ticks stay below 100 inside the
            // loop. For example, with 4 packages they are 0, 25, 50, 75, and 100 is sent after the
            // lockfile is written.
            int total = resolved.size();
            int done = 0;
            for (Map.Entry<String, Version> e : resolved.entrySet()) {
                String pkgName = e.getKey();
                Version pkgVersion = e.getValue();
                tui.tickStatus(percent(done, total));

                Version installedVersion = installedVersionOrNull(installed, pkgName);
                // A package already on disk at exactly the resolved version is neither fetched nor
                // re-extracted.
                if (installedVersion != null && installedVersion.equals(pkgVersion)) {
                    done++;
                    continue;
                }
                byte[] bytes = provider.fetchZip(pkgName, pkgVersion);
                Path packageDir = packageDir(pkgName);
                // The old package directory is wiped so no files from a previous version remain
                // beside the new ones.
                if (Files.exists(packageDir)) {
                    deleteRecursive(packageDir);
                }
                Files.createDirectories(packageDir);
                extractZip(bytes, packageDir);
                tui.success("Fetched " + pkgName + "@" + pkgVersion);
                done++;
            }

            // Phase 5: merge the new pins into the existing lockfile and write.
            Lockfile lock = readLockfile();
            for (Map.Entry<String, Version> e : resolved.entrySet()) {
                String pkgName = e.getKey();
                String version = e.getValue().toString();
                // Only the top-level package takes this call's forced flag; every other package
                // keeps its previous flag.
                boolean isForced = pkgName.equals(name) ? forced : carryForcedFlag(lock, pkgName);
                lock.put(new Lockfile.Entry(pkgName, version, isForced));
            }
            writeLockfile(lock);

            tui.tickStatus(100);
            tui.success("Installed " + name + "@" + resolved.get(name));
        } finally {
            // Always terminate any open status, on success or exception.
            tui.endStatus(null);
        }
    }

    /**
     * Walk the registry's available versions for {@code name} and return the first one matching {@code range}, or null if none match.
     */
    private static Version pickHighestMatching(PackageProvider registry, String name, VersionRange range) {
        // Registry listing order decides which match is returned.
        for (Version v : registry.listVersions(name)) {
            if (range.contains(v)) return v;
        }
        return null;
    }

    /**
     * Return the first installed version listed for {@code name}, or null if absent.
     */
    private static Version installedVersionOrNull(Installed installed, String name) {
        List<Version> versions = installed.listVersions(name);
        // When several versions are listed, the first one is treated as the installed one.
        return versions.isEmpty() ? null : versions.get(0);
    }

    /* Integer percent of done over total for status ticks; 100 when total is not positive. */
    private static int percent(int done, int total) {
        if (total <= 0) return 100;
        // Integer division truncates: done=1, total=3 gives 33.
        return (done * 100) / total;
    }

    /** Carry the forced flag from any prior lockfile entry so re-resolving doesn't flip "I forced this" to false. */
    private static boolean carryForcedFlag(Lockfile lock, String name) {
        Lockfile.Entry existing = lock.get(name);
        return existing != null && existing.isForced();
    }

    public Path packageDir(String name) {
        // The name is resolved under modulesDir and then checked after normalization. "../x" lands
        // outside the modules directory, and "" or "." normalizes to the modules directory itself;
        // both cases are rejected.
        Path dir = modulesDir.resolve(name);
        Path base = modulesDir.toAbsolutePath().normalize();
        Path target = dir.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("package name escapes modules directory: " + name);
        }
        return dir;
    }

    public Path modulesDir() {
        return modulesDir;
    }

    public Path lockfilePath() {
        return lockfilePath;
    }

    public Lockfile readLockfile() throws IOException {
        // A missing lockfile, or a path that is not a regular file, reads as an empty lockfile.
        if (!Files.isRegularFile(lockfilePath)) return new Lockfile();
        return Lockfile.read(lockfilePath);
    }

    public void writeLockfile(Lockfile lockfile) throws IOException {
        Path parent = lockfilePath.getParent();
        // getParent is null for a single-element relative path; there is nothing to create then.
        if (parent != null) Files.createDirectories(parent);
        lockfile.write(lockfilePath);
    }

    private void writeLockfileEntry(String name, Version version, boolean forced) throws IOException {
        Lockfile lock = readLockfile();
        lock.put(new Lockfile.Entry(name, version.toString(), forced));
        writeLockfile(lock);
    }

    /**
     * Safe zip extractor. Rejects absolute paths, .. traversal, symlinks; refuses to escape packageDir after Path.normalize.
     */
    private static void extractZip(byte[] zipBytes, Path packageDir) throws IOException {
        // The base is made absolute and normalized so that startsWith compares it against targets
        // normalized the same way.
        Path packageDirReal = packageDir.toAbsolutePath().normalize();
        Set<String> symlinks = symlinkEntryNames(zipBytes);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // An empty entry name would resolve to the package directory itself.
                if (name == null || name.isEmpty()) {
                    throw new ZipUnsafeEntryException("zip entry has empty name");
                }
                // Reject absolute paths (leading slash/backslash or a drive letter).
                if (name.startsWith("/") ||
                        name.startsWith("\\") ||
                        (name.length() > 1 && name.charAt(1) == ':')) {
                    throw new ZipUnsafeEntryException("zip entry has absolute path: " + name);
                }
                // Reject symlinks: entries whose central-directory external attributes carry the
                // POSIX file type S_IFLNK (0xA000) in their high 16 bits.
                if (symlinks.contains(name)) {
                    throw new ZipUnsafeEntryException("zip entry is a symbolic link: " + name);
                }
                // Normalizing first means names like "a/../../x" are judged by where they actually
                // land.
                Path target = packageDirReal.resolve(name).normalize();
                // This check also catches traversal that the earlier string checks did not.
                if (!target.startsWith(packageDirReal)) {
                    throw new ZipUnsafeEntryException("zip entry escapes target directory: " + name);
                }
                // Directory entries only create directories and set their permissions; they carry
                // no data to copy.
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    setDirPerms(target);
                    continue;
                }
                // Make sure the parent exists.
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                    setDirPerms(parent);
                }
                // This copies only the current entry's data from the stream. REPLACE_EXISTING
                // means a later entry with the same name overwrites an earlier one.
                Files.copy(zin, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                setFilePerms(target);
            }
        }
    }

    /**
     * Names of the entries whose external attributes hold the POSIX file type S_IFLNK (0xA000) in
     * their upper 16 bits. ZipInputStream never reads these attributes, so they are taken from the
     * zip's central directory.
     */
    private static Set<String> symlinkEntryNames(byte[] zip) {
        Set<String> out = new HashSet<>();
        ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int end = zip.length - 22;
        while (end >= 0 && b.getInt(end) != 0x06054b50) end--;
        if (end < 0) return out;
        int pos = b.getInt(end + 16);
        for (int i = 0; i < (b.getShort(end + 10) & 0xFFFF) && pos >= 0 && pos + 46 <= zip.length
                && b.getInt(pos) == 0x02014b50; i++) {
            int nameLen = b.getShort(pos + 28) & 0xFFFF;
            if (((b.getInt(pos + 38) >>> 16) & 0xF000) == 0xA000) {
                out.add(new String(zip, pos + 46, nameLen, java.nio.charset.StandardCharsets.UTF_8));
            }
            pos += 46 + nameLen + (b.getShort(pos + 30) & 0xFFFF) + (b.getShort(pos + 32) & 0xFFFF);
        }
        return out;
    }

    private static void setFilePerms(Path file) throws IOException {
        try {
            // On file systems without POSIX attributes this throws UnsupportedOperationException,
            // which is ignored.
            Files.setPosixFilePermissions(file, EnumSet.copyOf(FILE_PERMS));
        } catch (UnsupportedOperationException ignored) {
            // Windows: ignore.
        }
    }

    private static void setDirPerms(Path dir) throws IOException {
        try {
            // Same as for files: non-POSIX file systems are skipped.
            Files.setPosixFilePermissions(dir, EnumSet.copyOf(DIR_PERMS));
        } catch (UnsupportedOperationException ignored) {
            // Windows: ignore.
        }
    }

    static void deleteRecursive(Path root) throws IOException {
        // A missing root is not an error.
        if (!Files.exists(root)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // The directory is deleted only after its contents, because a directory must be
                // empty to be deleted. A failure while walking its contents is rethrown instead.
                if (exc != null) throw exc;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Raised when extraction encounters a zip entry that fails the safety checks.
     */
    public static final class ZipUnsafeEntryException extends IOException {
        public ZipUnsafeEntryException(String message) {
            super(message);
        }

        /**
         * This is a stable machine-readable code that accompanies the message.
         */
        public String code() {
            return "zip_unsafe_entry";
        }
    }

    /** Result of a successful install operation. */
    public static final class InstallResult {
        public final String name;
        public final Version version;
        public final Path packageDir;

        InstallResult(String name, Version version, Path packageDir) {
            this.name = name;
            this.version = version;
            this.packageDir = packageDir;
        }
    }
}
