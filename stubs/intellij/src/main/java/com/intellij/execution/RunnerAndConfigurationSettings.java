// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

/**
 * A run configuration as the run manager keeps it.
 */
public final class RunnerAndConfigurationSettings {

    private final RunConfiguration configuration;

    public RunnerAndConfigurationSettings(RunConfiguration configuration) {
        this.configuration = configuration;
    }

    public RunConfiguration getConfiguration() {
        return configuration;
    }
}
