package com.jalsalix.apac;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Provider that enumerates already-installed package directories under
 * a modules dir. Does <strong>no</strong> network I/O — every call
 * reads files on disk.
 *
 * <p>An installed package counts as one version (the version stamped
 * in its {@code package.yaml}). To discover *other* versions available
 * for install, layer this with another provider via
 * {@link Composite}.
 *
 * <p>{@link #fetchZip(String, VersionRange.Version)} always throws
 * {@link UnsupportedOperationException}: an installed package's source
 * is already on disk in a directory tree, not a zip, so there's
 * nothing to fetch.
 */
public final class Installed implements PackageProvider {

    private final Path modulesDir;

    /** @param modulesDir root modules directory. */
    public Installed(Path modulesDir) {
        // Null fails here, at construction, not on first use.
        this.modulesDir = Objects.requireNonNull(modulesDir, "modulesDir");
    }

    /** {@inheritDoc} Returns the single installed version, if any. */
    @Override
    public List<VersionRange.Version> listVersions(String name) {
        PackageYaml manifest = tryReadManifest(name);
        if (manifest == null) return Collections.emptyList();
        // Version.parse may throw on a malformed version in the manifest, which propagates instead
        // of counting as not installed.
        return Collections.singletonList(VersionRange.Version.parse(manifest.getVersion()));
    }

    /** {@inheritDoc} Throws if not installed or the version doesn't match. */
    @Override
    public PackageYaml readPackageYaml(String name, VersionRange.Version version) {
        PackageYaml manifest = tryReadManifest(name);
        if (manifest == null) {
            throw new IllegalArgumentException(
                "no installed package named '" + name + "'");
        }
        VersionRange.Version installed = VersionRange.Version.parse(manifest.getVersion());
        // An exact match is needed; a range is not accepted here.
        if (!installed.equals(version)) {
            throw new IllegalArgumentException(
                "installed " + name + "@" + manifest.getVersion()
                + " does not match requested " + version);
        }
        return manifest;
    }

    /** Always throws — installed packages have no zip artifact. */
    @Override
    public byte[] fetchZip(String name, VersionRange.Version version) {
        throw new UnsupportedOperationException(
            "Installed provider does not supply zips");
    }

    /** @return the expected on-disk install path for the named package. */
    public Path packageDir(String name) {
        // The name is not validated, so its path segments resolve under modulesDir as given.
        return modulesDir.resolve(name);
    }

    /** @return the modules dir this provider reads from. */
    public Path modulesDir() { return modulesDir; }

    private PackageYaml tryReadManifest(String name) {
        Path manifestPath = packageDir(name).resolve("package.yaml");
        // A missing file or a directory named package.yaml counts as not installed.
        if (!Files.isRegularFile(manifestPath)) return null;
        try {
            return PackageYaml.read(manifestPath);
        } catch (IOException e) {
            // An unreadable install is treated as "not installed" so
            // callers fall through to the next provider.
            return null;
        }
    }
}
