package com.jalsalix.aussomintellijplugin.runtime;

/**
 * One registered Aussom runtime: an executable (CLI) or jar (server) of a kind, with the version it
 * reported.
 *
 * @param id             stable id the registry and run configurations refer to
 * @param name           name shown in the runtimes table and run configuration editors
 * @param kind           CLI or server
 * @param executablePath path of the executable or jar
 * @param version        version the runtime reported, or null if unknown
 * @param autoDiscovered found by Detect rather than picked by the user
 * @param accepted       the user chose to use it although its version is below the kind's minimum
 */
public record AussomRuntime(String id, String name, AussomRuntimeKind kind, String executablePath,
                            String version, boolean autoDiscovered, boolean accepted) {
}
