/*
 * Connects Aussom to LSP4IJ's debug adapter framework. For each session the framework asks it for
 * an AussomDebugAdapterDescriptor, built from the session's options and environment plus the
 * factory's server definition. It also asks it which files can be debugged and which run
 * configurations may be prepared for them.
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
 * Creates {@link AussomDebugAdapterDescriptor}s for Aussom debug sessions.
 */
public final class AussomDebugAdapterDescriptorFactory extends DebugAdapterDescriptorFactory {

    @Override
    public @NotNull DebugAdapterDescriptor createDebugAdapterDescriptor(@NotNull RunConfigurationOptions options,
                                                                        @NotNull ExecutionEnvironment environment) {
        // A new descriptor is created for every session, so no state is shared between sessions.
        return new AussomDebugAdapterDescriptor(
                options,
                environment,
                getServerDefinition());
    }

    /**
     * Every file with an Aussom extension is treated as debuggable.
     */
    @Override
    public boolean isDebuggableFile(@NotNull VirtualFile file, @NotNull Project project) {
        // The decision rests only on the extension; file contents and the project are not
        // consulted.
        return AussomFileType.isAussomExtension(file.getExtension());
    }

    /**
     * Only {@link AussomCliRunConfiguration}s are prepared; other configurations are rejected.
     */
    @Override
    public boolean prepareConfiguration(@NotNull RunConfiguration configuration,
                                        @NotNull VirtualFile file,
                                        @NotNull Project project) {
        if (!(configuration instanceof AussomCliRunConfiguration)) {
            return false;
        }
        // Only Aussom configurations reach the base-class preparation; its result is returned
        // unchanged.
        return super.prepareConfiguration(configuration, file, project);
    }
}
