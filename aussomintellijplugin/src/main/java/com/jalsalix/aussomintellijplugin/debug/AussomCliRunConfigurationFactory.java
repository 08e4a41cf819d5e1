/*
 * Creates the "Aussom CLI" template run configuration, preloaded with default DAP server mappings,
 * and declares DAPRunConfigurationOptions as the class that holds its options.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;

import org.jetbrains.annotations.NotNull;

public final class AussomCliRunConfigurationFactory extends ConfigurationFactory {

    /**
     * getId returns this value to identify the factory.
     */
    public static final String ID = "AussomCliRunConfigurationFactory";

    public AussomCliRunConfigurationFactory(ConfigurationType type) {
        super(type);
    }

    @Override
    public @NotNull String getId() {
        return ID;
    }

    @Override
    public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        AussomCliRunConfiguration config = new AussomCliRunConfiguration(project, this, "Aussom CLI");
        // New configurations are created from this template, so they start with
        // AussomCliRunConfiguration.defaultServerMappings().
        config.getDapOptions().setServerMappings(AussomCliRunConfiguration.defaultServerMappings());
        return config;
    }

    @Override
    public @NotNull Class<? extends BaseState> getOptionsClass() {
        // The platform keeps this configuration's options state as DAPRunConfigurationOptions.
        return DAPRunConfigurationOptions.class;
    }
}
