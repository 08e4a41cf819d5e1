// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;

/**
 * Runs profiles for some executors.
 */
public interface ProgramRunner<Settings extends RunnerSettings> {

    ExtensionPointName<ProgramRunner<?>> PROGRAM_RUNNER_EP = new ExtensionPointName<>("com.intellij.programRunner");

    String getRunnerId();

    boolean canRun(String executorId, RunProfile profile);

    /**
     * Starts the environment's profile; returns the run content shown, or null.
     */
    RunContentDescriptor execute(ExecutionEnvironment environment) throws ExecutionException;
}
