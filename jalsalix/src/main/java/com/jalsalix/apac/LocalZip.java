package com.jalsalix.apac;

import com.jalsalix.apac.VersionRange.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * {@link PackageProvider} backed by a single local zip file.
 *
 * Extracts package.yaml when built and exposes it as the manifest. Only the manifest's own name @ version is "listed" -- listVersions(name) returns that one version for the manifest's name and empty for
 * everything else. The full zip stays in memory.
 */
public final class LocalZip implements PackageProvider {

    private final byte[] zipBytes;
    private final String name;
    private final Version version;
    private final PackageYaml manifest;

    /**
     * Read a zip from disk and extract its package.yaml. Throws if the zip is missing package.yaml -- we can't infer the package's identity.
     */
    public static LocalZip fromFile(Path zipPath) throws IOException {
        Objects.requireNonNull(zipPath, "zipPath");
        byte[] bytes = Files.readAllBytes(zipPath);
        return fromBytes(bytes);
    }

    /** Build from an in-memory zip. */
    public static LocalZip fromBytes(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        PackageYaml manifest = readManifestFromZip(bytes);
        // The identity comes entirely from package.yaml; an unparsable version fails here.
        return new LocalZip(bytes, manifest.getName(), Version.parse(manifest.getVersion()), manifest);
    }

    private LocalZip(byte[] zipBytes, String name, Version version, PackageYaml manifest) {
        this.zipBytes = zipBytes;
        this.name = name;
        this.version = version;
        this.manifest = manifest;
    }

    /** Manifest's package name. */
    public String name() {
        return name;
    }

    /** Manifest's version. */
    public Version version() {
        return version;
    }

    /** Parsed manifest. */
    public PackageYaml manifest() {
        return manifest;
    }

    @Override
    public List<Version> listVersions(String name) {
        // Any other name gets an empty list rather than an error.
        if (!this.name.equals(name)) return Collections.emptyList();
        return Collections.singletonList(version);
    }

    @Override
    public PackageYaml readPackageYaml(String name, Version version) {
        if (this.name.equals(name) && this.version.equals(version)) return manifest;
        throw new IllegalArgumentException(
                "LocalZip has " + this.name + "@" + this.version + ", not " + name + "@" + version);
    }

    @Override
    public byte[] fetchZip(String name, Version version) {
        // A clone is returned so callers cannot alter the stored bytes.
        if (this.name.equals(name) && this.version.equals(version)) return zipBytes.clone();
        throw new IllegalArgumentException(
                "LocalZip has " + this.name + "@" + this.version + ", not " + name + "@" + version);
    }

    private static PackageYaml readManifestFromZip(byte[] bytes) {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Only an entry named exactly "package.yaml" at the zip root counts, and the first
                // one found wins.
                if (entry.isDirectory()) continue;
                if ("package.yaml".equals(entry.getName())) {
                    String text = readAllAsString(zin);
                    return PackageYaml.parse(text);
                }
            }
        } catch (IOException e) {
            // I/O failures are rethrown as unchecked, keeping the cause.
            throw new IllegalArgumentException("could not read zip: " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("zip is missing package.yaml at the root");
    }

    private static String readAllAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
