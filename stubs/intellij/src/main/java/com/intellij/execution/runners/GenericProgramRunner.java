// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;

/**
 * A runner that gets the profile's state and hands it to doExecute.
 */
public abstract class GenericProgramRunner<Settings extends RunnerSettings> implements ProgramRunner<Settings> {

    @Override
    public RunContentDescriptor execute(ExecutionEnvironment environment) throws ExecutionException {
        RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
        return state == null ? null : doExecute(state, environment);
    }

    protected abstract RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment)
            throws ExecutionException;
}
