// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.descriptors;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;

/**
 * Makes the descriptors of one registered debug adapter.
 */
public abstract class DebugAdapterDescriptorFactory {

    private DebugAdapterServerDefinition serverDefinition;

    public abstract DebugAdapterDescriptor createDebugAdapterDescriptor(RunConfigurationOptions options,
                                                                        ExecutionEnvironment environment);

    public boolean isDebuggableFile(VirtualFile file, Project project) {
        return false;
    }

    /**
     * Whether the configuration can be used to debug the file.
     */
    public boolean prepareConfiguration(RunConfiguration configuration, VirtualFile file, Project project) {
        return isDebuggableFile(file, project);
    }

    public DebugAdapterServerDefinition getServerDefinition() {
        return serverDefinition;
    }

    public void setServerDefinition(DebugAdapterServerDefinition serverDefinition) {
        this.serverDefinition = serverDefinition;
    }
}
