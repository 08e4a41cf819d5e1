// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceContainer;

import java.nio.file.Path;

/**
 * An open project: a base folder and its project-level services.
 */
public class Project extends ServiceContainer implements Disposable {

    private final String name;
    private final Path basePath;
    private volatile boolean disposed;

    public Project(String name, Path basePath) {
        this.name = name;
        this.basePath = basePath.toAbsolutePath().normalize();
    }

    public String getName() {
        return name;
    }

    /**
     * Gives a Path here; the platform's method returns a String.
     */
    public Path getBasePath() {
        return basePath;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Closes the project and disposes its services.
     */
    @Override
    public synchronized void dispose() {
        disposed = true;
        for (Object service : services()) {
            if (service instanceof Disposable d) {
                d.dispose();
            }
        }
    }
}
