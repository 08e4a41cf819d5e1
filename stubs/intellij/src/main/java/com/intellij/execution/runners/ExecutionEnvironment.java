// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

/**
 * One run: what is run, with which executor, in which project.
 */
public final class ExecutionEnvironment {

    private final Executor executor;
    private final RunnerAndConfigurationSettings settings;
    private final Project project;

    public ExecutionEnvironment(Executor executor, RunnerAndConfigurationSettings settings, Project project) {
        this.executor = executor;
        this.settings = settings;
        this.project = project;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Project getProject() {
        return project;
    }

    public RunProfile getRunProfile() {
        return settings.getConfiguration();
    }

    /**
     * The earlier run content this run replaces; a fresh run replaces none.
     */
    public RunContentDescriptor getContentToReuse() {
        // Always null, even on a rerun, unlike IntelliJ.
        return null;
    }
}
