package com.jalsalix.aussomintellijplugin.debug;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed launch arguments for an Aussom Server process.
 *
 * @param configPath    path to the server configuration file
 * @param appsDir       directory containing the apps being launched
 * @param libDir        additional classpath directory; may be {@code null}
 * @param jvmOptions    JVM flags to forward to the server process. May be
 *                      empty but never {@code null}.
 * @param secureKey     secure key for the server; may be {@code null}
 */
public record AussomServerLaunchArgs(
        @NotNull Path configPath,
        @NotNull Path appsDir,
        @Nullable Path libDir,
        @NotNull String jvmOptions,
        @Nullable String secureKey,
        // When true, the server is launched with the debugger enabled.
        boolean debug,
        // When true, the server VM is suspended at start.
        boolean suspendOnEntry
) {
}
