/*
 * Connects Aussom Server run configurations to LSP4IJ's debug adapter support: it creates the
 * descriptor that spawns and attaches to the server, marks files with an Aussom extension as
 * debuggable, and only prepares run configurations of the server type.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptor;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptorFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for {@link AussomServerDebugAdapterDescriptor}. Only
 * {@link AussomServerRunConfiguration} configurations are prepared by it.
 */
public final class AussomServerDebugAdapterDescriptorFactory extends DebugAdapterDescriptorFactory {

    @Override
    @NotNull
    public DebugAdapterDescriptor createDebugAdapterDescriptor(@NotNull RunConfigurationOptions options,
                                                               @NotNull ExecutionEnvironment environment) {
        // A fresh descriptor is built for each launch, sharing this factory's server definition.
        return new AussomServerDebugAdapterDescriptor(options, environment, getServerDefinition());
    }

    @Override
    public boolean isDebuggableFile(@NotNull VirtualFile file, @NotNull Project project) {
        // The decision rests only on the file extension; the project is not consulted.
        return AussomFileType.isAussomExtension(file.getExtension());
    }

    @Override
    public boolean prepareConfiguration(@NotNull RunConfiguration configuration,
                                        @NotNull VirtualFile file,
                                        @NotNull Project project) {
        // Any other configuration type is declined with false, leaving it untouched.
        if (configuration instanceof AussomServerRunConfiguration) {
            return super.prepareConfiguration(configuration, file, project);
        }
        return false;
    }
}
