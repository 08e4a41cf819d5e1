// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

/**
 * A named, editable run profile of a project.
 */
public interface RunConfiguration extends RunProfile {
    Project getProject();

    ConfigurationFactory getFactory();

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
}
