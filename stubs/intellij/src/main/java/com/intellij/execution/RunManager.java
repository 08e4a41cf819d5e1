// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A project's run configurations and the selected one.
 */
public final class RunManager {

    private final Project project;
    /**
     * This stub keeps the configurations in memory only, so they are gone when the project object
     * is, whereas IntelliJ's RunManager saves them with the project's settings.
     */
    private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();
    private volatile RunnerAndConfigurationSettings selected;

    public RunManager(Project project) {
        this.project = project;
    }

    public static RunManager getInstance(Project project) {
        return project.getService(RunManager.class);
    }

    /**
     * A new configuration from the factory's template, with the name; not yet added.
     */
    public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
        RunConfiguration configuration = factory.createTemplateConfiguration(project);
        configuration.setName(name);
        return new RunnerAndConfigurationSettings(configuration);
    }

    public List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type) {
        List<RunnerAndConfigurationSettings> out = new ArrayList<>();
        for (RunnerAndConfigurationSettings s : settings) {
            if (s.getConfiguration().getFactory().getType() == type) {
                out.add(s);
            }
        }
        return out;
    }

    public void addConfiguration(RunnerAndConfigurationSettings s) {
        settings.add(s);
    }

    public void setSelectedConfiguration(RunnerAndConfigurationSettings s) {
        selected = s;
    }

    public RunnerAndConfigurationSettings getSelectedConfiguration() {
        return selected;
    }
}
