package com.jalsalix.aussomintellijplugin.server;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.jalsalix.aussomintellijplugin.debug.AussomServerRunConfiguration;
import com.jalsalix.aussomintellijplugin.debug.AussomServerRunConfigurationType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Action that takes the Aussom Server project detected by
 * {@link AussomServerProjectService} and instantiates a new Aussom Server
 * Run Configuration pre-filled from the detected project layout.
 */
public final class AussomServerCreateRunConfigurationAction extends AnAction {

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update() reads project service state, so it runs off the EDT.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Enabled only when the service has a detected project; actionPerformed still rechecks
        // because detection can change between update and click.
        e.getPresentation().setEnabled(
                project != null && AussomServerProjectService.getInstance(project).getProject() != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return;

        AussomServerProject detected = AussomServerProjectService.getInstance(project).getProject();
        if (detected == null) {
            Messages.showInfoMessage(project,
                    "No Aussom Server project detected. Open a project containing\n"
                            + "a config.yaml whose <env>.server.appDir points at a directory\n"
                            + "with applications.yaml, or open a directory that itself\n"
                            + "contains applications.yaml.",
                    "Aussom Server: Create Run Configuration");
            return;
        }

        createConfigOnEdt(project, detected, /*select*/ true);
    }

    /**
     * Builds and registers a fresh Aussom Server run config pre-filled from
     * {@code detected} on the EDT. If {@code select} is true,
     * it becomes the active selection in the run-config dropdown.
     */
    public static void createConfigOnEdt(@NotNull Project project,
                                         @NotNull AussomServerProject detected,
                                         boolean select) {
        // Run configuration changes go through invokeLater so callers on any thread can use this;
        // the config is created later, not before return.
        ApplicationManager.getApplication().invokeLater(() -> {
            RunManager rm = RunManager.getInstance(project);
            AussomServerRunConfigurationType type = AussomServerRunConfigurationType.getInstance();
            // Quietly does nothing when the configuration type is not registered.
            if (type == null) {
                return; // Run configuration type not available.
            }
            // Name uses the root folder's last segment, e.g. root /work/shop gives "Aussom Server
            // (shop)". Two roots with the same folder name get the same name.
            String name = "Aussom Server (" + detected.projectRoot().getFileName() + ")";
            RunnerAndConfigurationSettings settings =
                    rm.createConfiguration(name, type.getConfigurationFactories()[0]);
            AussomServerRunConfiguration cfg =
                    (AussomServerRunConfiguration) settings.getConfiguration();
            // APPS_ONLY projects have no config path, so the field is left at its default.
            if (detected.serverConfigPath() != null) {
                cfg.setConfigFile(detected.serverConfigPath().toString());
            }
            cfg.setAppsDir(detected.appsRoot().toString());
            // Server JAR may be absent from the project tree.
            if (detected.serverJarPath() != null) {
                cfg.setCustomJarPath(detected.serverJarPath().toString());
            }
            // Adds a new entry every time; an existing config with the same name is not replaced.
            rm.addConfiguration(settings);
            if (select) {
                rm.setSelectedConfiguration(settings);
            }
        });
    }

    /**
     * Returns whatever projects {@link AussomServerProjectService} indexed.
     */
    public static List<AussomServerProject> detectedProjects(@NotNull Project project) {
        return AussomServerProjectService.getInstance(project).getProjects();
    }
}
