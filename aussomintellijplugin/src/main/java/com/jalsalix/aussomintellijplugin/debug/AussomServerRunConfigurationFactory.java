package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import com.jalsalix.aussomintellijplugin.runtime.ServerRuntimeKind;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;
import com.redhat.devtools.lsp4ij.templates.ServerMappingSettings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates Aussom Server run configurations. Each new instance is pre-populated
 * with defaults for the LSP4IJ DAP integration (launch mode, the
 * {@code aussom-server} DAP server and the Aussom file type mapping).
 */
public final class AussomServerRunConfigurationFactory extends ConfigurationFactory {

    /** Factory id. */
    public static final String ID = "AussomServerRunConfigurationFactory";

    public AussomServerRunConfigurationFactory(ConfigurationType type) {
        super(type);
    }

    @Override
    public @NotNull String getId() {
        return ID;
    }

    /**
     * Template for new Aussom Server configurations: DAP launch mode, the "aussom-server" DAP
     * server id, and the Aussom file-type mapping.
     */
    @Override
    public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        AussomServerRunConfiguration config =
                new AussomServerRunConfiguration(project, this, "Aussom Server");
        DAPRunConfigurationOptions opts = config.getDapOptions();
        opts.setDebugMode(DebugMode.LAUNCH);
        opts.setServerId(AussomServerRunConfiguration.SERVER_ID);
        opts.setServerMappings(defaultServerMappings());
        return config;
    }

    /**
     * Default client mappings for Aussom DAP debugging: the "Aussom" file type
     * mapped to the {@code aussom} language id.
     */
    static List<ServerMappingSettings> defaultServerMappings() {
        // List.of returns an immutable one-element list.
        return List.of(ServerMappingSettings.createFileTypeMappingSettings(
                "Aussom", "aussom"));
    }

    /**
     * Persisted state uses LSP4IJ's DAP options class, the type getDapOptions returns.
     */
    @Override
    public @NotNull Class<? extends BaseState> getOptionsClass() {
        return DAPRunConfigurationOptions.class;
    }

    /** Runtime kind id used for Aussom Server runtimes. */
    public static String serverKindId() {
        return ServerRuntimeKind.ID;
    }
}
