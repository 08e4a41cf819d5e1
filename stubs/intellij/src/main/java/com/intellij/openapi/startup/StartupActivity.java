// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

/**
 * Work the host runs when a project opens.
 */
public interface StartupActivity {
    void runActivity(Project project);

    /**
     * An activity that runs off the UI thread.
     */
    interface Background extends StartupActivity {
    }
}
