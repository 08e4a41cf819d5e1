// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The project's background analysis (highlighting, line markers) of open files.
 */
public final class DaemonCodeAnalyzer {

    private final List<Runnable> passes = new CopyOnWriteArrayList<>();

    public DaemonCodeAnalyzer(Project project) {
    }

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return project.getService(DaemonCodeAnalyzer.class);
    }

    /**
     * Adds a pass the analysis runs on every restart.
     */
    public void addPass(Runnable pass) {
        passes.add(pass);
    }

    /**
     * Runs the analysis passes again.
     */
    public void restart() {
        passes.forEach(Runnable::run);
    }
}
