/*
 * Launches an AussomServerRunConfiguration under the plain Run executor with no debugger attached;
 * canRun limits the runner to that pairing, and doExecute saves editors, starts the state's
 * process and shows its output in a run tab.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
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
 * Generic launcher for {@link AussomServerRunConfiguration}. Doesn't
 * set up a debugger — it just runs the configuration's process and shows
 * its output using IntelliJ's {@link RunContentBuilder}.
 */
public final class AussomServerRunRunner extends GenericProgramRunner<RunnerSettings> {

    public static final String ID = "AussomServerRunRunner";

    @Override
    public @NotNull String getRunnerId() {
        return ID;
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        // Both conditions must hold, so a Debug executor or any other profile type is left to
        // other runners.
        return DefaultRunExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof AussomServerRunConfiguration;
    }

    @Override
    protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state,
                                                       @NotNull ExecutionEnvironment env) throws ExecutionException {
        // Saving first means the launched process reads files that include unsaved editor changes.
        FileDocumentManager.getInstance().saveAllDocuments();
        // state.execute starts the process, and any ExecutionException it throws propagates out of
        // doExecute.
        RunContentBuilder builder = new RunContentBuilder(state.execute(env.getExecutor(), this), env);
        // Passing the reusable content lets a rerun replace the existing tab instead of opening
        // another.
        return builder.showRunContent(env.getContentToReuse());
    }
}
