// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file or folder as the host sees it; here a file on the local disk.
 */
public class VirtualFile {

    private final Path path;

    public VirtualFile(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? path.toString() : name.toString();
    }

    /**
     * The text after the last dot of the name, or null if the name has no dot.
     */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getPath() {
        return path.toString();
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : new VirtualFile(parent);
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(path);
    }

    @Override
    public boolean equals(Object o) {
        // Equal by class and path here; IntelliJ keeps one instance per file and compares
        // identity.
        return o instanceof VirtualFile other && other.getClass() == getClass() && other.getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
