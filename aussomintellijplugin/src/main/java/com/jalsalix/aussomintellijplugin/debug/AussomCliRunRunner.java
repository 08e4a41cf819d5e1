/*
 * Runs Aussom CLI configurations under the plain Run executor. canRun accepts only that executor
 * together with an AussomCliRunConfiguration profile. doExecute saves all open documents, executes
 * the profile state and shows the result in the Run tool window.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Program runner for {@link AussomCliRunConfiguration} under the Run executor.
 * It executes the profile state and shows the result in the Run tool window.
 */
public final class AussomCliRunRunner extends GenericProgramRunner<RunnerSettings> {

    /**
     * getRunnerId returns this value to identify the runner.
     */
    public static final String ID = "AussomCliRunRunner";

    @Override
    public @NotNull String getRunnerId() {
        return ID;
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        // Any other executor id, Debug included, is refused, so this runner handles only plain
        // runs.
        return DefaultRunExecutor.EXECUTOR_ID.equals(executorId)
                && profile instanceof AussomCliRunConfiguration;
    }

    @Override
    protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state,
                                                       @NotNull ExecutionEnvironment env) throws ExecutionException {
        // Save open documents so the CLI reads the current file contents.
        FileDocumentManager.getInstance().saveAllDocuments();

        // An ExecutionException from starting the state propagates to the caller unchanged.
        ExecutionResult result = state.execute(env.getExecutor(), this);
        // Passing the environment's content to reuse lets an earlier Run tab be replaced instead
        // of opening a new one.
        return new RunContentBuilder(result, env).showRunContent(env.getContentToReuse());
    }
}
