// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationBase;

/**
 * Debugs debug adapter run configurations: their state starts the session, a Debug tab shows it.
 */
public final class DAPDebugRunner extends GenericProgramRunner<RunnerSettings> {

    @Override
    public String getRunnerId() {
        return "DAPDebugRunner";
    }

    @Override
    public boolean canRun(String executorId, RunProfile profile) {
        return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId)
                && profile instanceof DAPRunConfigurationBase<?> configuration && configuration.canRun(executorId);
    }

    @Override
    protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment)
            throws ExecutionException {
        return new RunContentBuilder(state.execute(environment.getExecutor(), this), environment)
                .showRunContent(environment.getContentToReuse());
    }
}
