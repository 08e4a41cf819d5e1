package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jalsalix.aussomintellijplugin.AussomFileType;

import org.jetbrains.annotations.NotNull;

/**
 * Run a debug session on the current Aussom file using a run configuration created for that
 * file, without first selecting or creating an {@link AussomCliRunConfiguration}.
 */
public final class AussomDebugCurrentFileAction extends AnAction {

    @Override
    public void update(@NotNull AnActionEvent e) {
        VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
        boolean enabled = e.getProject() != null
                && file != null
                && AussomFileType.isAussomExtension(file.getExtension());
        e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
        // actionPerformed re-reads the data context, so it checks again instead of relying on what
        // update saw.
        if (project == null || file == null) {
            return;
        }
        // The new settings are not added to the RunManager in this method; they are only passed to
        // the executor below.
        RunnerAndConfigurationSettings settings = RunManager.getInstance(project)
                .createConfiguration(
                        "Debug " + file.getName(),
                        AussomCliRunConfigurationType.getInstance().getConfigurationFactories()[0]);
        // The cast depends on the Aussom type's first factory producing AussomCliRunConfiguration
        // instances.
        AussomCliRunConfiguration config = (AussomCliRunConfiguration) settings.getConfiguration();
        // Setting the file is what makes the launch parameters carry a program entry and lets the
        // working directory default from this file.
        config.getDapOptions().setFile(file.getPath());

        ProgramRunnerUtil.executeConfiguration(settings, DefaultDebugExecutor.getDebugExecutorInstance());
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update runs on a background thread, which fits because it only reads the data context
        // and the file extension.
        return ActionUpdateThread.BGT;
    }
}
