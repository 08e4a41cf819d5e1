// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

/**
 * The project's background analysis of open files; this host runs none.
 */
public final class DaemonCodeAnalyzer {

    public DaemonCodeAnalyzer(Project project) {
    }

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return project.getService(DaemonCodeAnalyzer.class);
    }

    /**
     * Starts the analysis of open files again; with no analysis running there is nothing to redo.
     */
    public void restart() {
    }
}
