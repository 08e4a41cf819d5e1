package com.jalsalix.aussomintellijplugin.runtime;

import com.jalsalix.aussomintellijplugin.debug.AussomLaunchArgs;

import java.nio.file.Path;
import java.util.List;

/**
 * Strategy for one kind of Aussom runtime Jar (CLI / server). A kind owns:
 *
 * <ul>
 *   <li>how to identify itself (id / display name),</li>
 *   <li>how to discover candidate jars on this OS,</li>
 *   <li>how to build the java command line for a debug launch,</li>
 *   <li>which flag to query for the version.</li>
 * </ul>
 *
 * <p>The registry maps a saved runtime's {@code kindId} to one of these
 * instances so a single plugin can talk to multiple Aussom runtime flavors.
 */
public sealed interface AussomRuntimeKind permits CliRuntimeKind, ServerRuntimeKind {

    /** Stable, persisted identifier (e.g. {@code "SERVER"}). */
    String id();

    /** UI-visible display name (e.g. "Aussom Server"). */
    String displayName();

    /** Human-readable minimum supported version string (e.g. "1.0.0"). */
    String minVersion();

    /** Common jar locations on the current OS for auto-discovery. */
    List<String> discoveryCandidates();

    /** Whether {@code executable} looks like one of this kind's jars. */
    boolean matchesExecutable(Path executable);

    /**
     * Java command-line args for a debug launch.
     */
    List<String> debugCommand(Path jar, AussomLaunchArgs args);

    /** Flag that, when passed to the jar, makes it print its version. */
    String versionFlag();
}
