package com.jalsalix.aussomintellijplugin.server;

import java.nio.file.Path;

/**
 * A located Aussom Server JAR and its version. {@code isFatJar} marks the
 * {@code with-dependencies} artifact.
 */
public record AussomServerInstall(Path jarPath, String version, boolean isFatJar) {
}
