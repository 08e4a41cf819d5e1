// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.configurations.options;

import com.intellij.execution.configuration.EnvironmentVariablesData;

/**
 * A configuration with environment variables.
 */
public interface EnvironmentVariablesDataConfigurable {
    EnvironmentVariablesData getEnvData();

    void setEnvData(EnvironmentVariablesData data);
}
