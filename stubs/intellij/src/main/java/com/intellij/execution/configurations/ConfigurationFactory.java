// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

/**
 * Makes run configurations of one type.
 */
public abstract class ConfigurationFactory {

    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) {
        this.type = type;
    }

    public ConfigurationType getType() {
        return type;
    }

    public String getId() {
        return type.getId();
    }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    public Class<? extends BaseState> getOptionsClass() {
        return RunConfigurationOptions.class;
    }
}
