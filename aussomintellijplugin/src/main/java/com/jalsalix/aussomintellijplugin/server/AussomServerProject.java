package com.jalsalix.aussomintellijplugin.server;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of an Aussom Server project on disk.
 *
 * <p>The {@link Layout Layout} field reflects the on-disk shape.
 */
public record AussomServerProject(
        Layout layout,
        Path projectRoot,
        Path appsRoot,
        Path appsManifestPath,
        @Nullable Path serverConfigPath,
        @Nullable Path serverJarPath,
        @Nullable String configEnvironment,
        List<AussomServerApp> apps) {

    /**
     * PROJECT_WITH_CONFIG is checked first by the detector, so a directory matching both is
     * reported as that layout.
     */
    public enum Layout {
        /**
         * The directory contains {@code config.yaml} whose {@code appDir}
         * points at a tree holding {@code applications.yaml}.
         */
        PROJECT_WITH_CONFIG,

        /**
         * The directory itself contains {@code applications.yaml}.
         */
        APPS_ONLY
    }

    /**
     * Null for APPS_ONLY projects.
     */
    @Nullable
    public Path serverConfigPath() { return serverConfigPath; }

    /**
     * Null when no server jar is found in the root or its target directory.
     */
    @Nullable
    public Path serverJarPath() { return serverJarPath; }

    @Nullable
    public String configEnvironment() { return configEnvironment; }
}
