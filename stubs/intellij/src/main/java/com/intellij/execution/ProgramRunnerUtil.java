// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

/**
 * Runs a configuration with the first registered runner that can run it.
 */
public final class ProgramRunnerUtil {

    private ProgramRunnerUtil() {
    }

    /**
     * Returns the shown run content, or null if no runner could run it or the run failed (the
     * failure is shown to the user).
     */
    public static RunContentDescriptor executeConfiguration(RunnerAndConfigurationSettings settings, Executor executor) {
        // This runs here and returns the content; IntelliJ's executeConfiguration returns nothing.
        Project project = settings.getConfiguration().getProject();
        for (ProgramRunner<?> runner : ProgramRunner.PROGRAM_RUNNER_EP.getExtensionList()) {
            if (runner.canRun(executor.getId(), settings.getConfiguration())) {
                try {
                    return runner.execute(new ExecutionEnvironment(executor, settings, project));
                } catch (ExecutionException e) {
                    Messages.showErrorDialog(project, e.getMessage(), "Cannot Run " + settings.getConfiguration().getName());
                    return null;
                }
            }
        }
        Messages.showErrorDialog(project, "No runner for " + executor.getId(), "Cannot Run");
        return null;
    }
}
