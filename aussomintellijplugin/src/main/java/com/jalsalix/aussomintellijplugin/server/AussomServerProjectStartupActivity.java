/*
 * Runs off the EDT when a project opens and, for each detected server project, creates a run
 * configuration unless one with the same apps directory already exists. Detection goes through
 * AussomServerProjectService, which also fills that service's cache. Creation is handed to
 * AussomServerCreateRunConfigurationAction.createConfigOnEdt.
 */
package com.jalsalix.aussomintellijplugin.server;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jalsalix.aussomintellijplugin.debug.AussomServerRunConfiguration;
import com.jalsalix.aussomintellijplugin.debug.AussomServerRunConfigurationType;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * On project open, walks each detected Aussom Server project and creates a
 * default {@link AussomServerRunConfiguration} if none exists yet for that
 * project's {@code apps/} directory. Idempotent — re-opening the project
 * after configurations exist is a no-op.
 */
public final class AussomServerProjectStartupActivity implements StartupActivity.Background, DumbAware {

    @Override
    public void runActivity(@NotNull Project project) {
        AussomServerProjectService service = AussomServerProjectService.getInstance(project);
        List<AussomServerProject> detected = service.getProjects();
        if (detected.isEmpty()) return;

        for (AussomServerProject p : detected) {
            // The check runs per project, so only the server projects still lacking a
            // configuration get one.
            if (configAlreadyExists(project, p)) continue;
            // Background startup activities run on a pooled thread, so creation goes through the
            // action's EDT helper.
            AussomServerCreateRunConfigurationAction.createConfigOnEdt(project, p, true);
        }
    }

    private static boolean configAlreadyExists(@NotNull Project project, @NotNull AussomServerProject p) {
        RunManager rm = RunManager.getInstance(project);
        AussomServerRunConfigurationType type = AussomServerRunConfigurationType.getInstance();
        // Without the registered type no settings can be listed, so this reports that none exist
        // and creation proceeds.
        if (type == null) return false;
        List<RunnerAndConfigurationSettings> existing = rm.getConfigurationSettingsList(type);
        String appsDir = p.appsRoot().toString();
        for (RunnerAndConfigurationSettings s : existing) {
            if (s.getConfiguration() instanceof AussomServerRunConfiguration cfg) {
                // Matching compares apps directory strings exactly, so a stored appsDir written in
                // a different form than appsRoot().toString() does not count as a match.
                if (java.util.Objects.equals(cfg.getAppsDir(), appsDir)) return true;
            }
        }
        return false;
    }
}
