/*
 * Declares the Aussom Server run configuration type with its display name, description, icon and
 * fixed ID. Its single AussomServerRunConfigurationFactory is built lazily on the first
 * getConfigurationFactories call and then reused. getInstance looks the type up among the
 * platform's registered configuration type extensions instead of constructing one, so callers
 * share the registered instance.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jalsalix.aussomintellijplugin.AussomIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * DAP run configuration type for Aussom Server projects, which are driven by
 * the manager's {@code config.yaml} and {@code applications.yaml}.
 */
public final class AussomServerRunConfigurationType implements ConfigurationType {

    /**
     * The platform identifies stored run configurations of this type by this ID.
     */
    public static final String ID = "AussomServerRunConfiguration";

    private final NotNullLazyValue<ConfigurationFactory[]> factories;

    public AussomServerRunConfigurationType() {
        // The lambda captures this type, and the one-factory array is built once on the first
        // getValue.
        this.factories = NotNullLazyValue.createValue(() ->
                new ConfigurationFactory[]{ new AussomServerRunConfigurationFactory(this) });
    }

    public static AussomServerRunConfigurationType getInstance() {
        // findExtension returns null if this class is not registered under the extension point.
        return ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(AussomServerRunConfigurationType.class);
    }

    @Override
    public @NotNull String getDisplayName() {
        return "Aussom Server";
    }

    @Override
    public String getConfigurationTypeDescription() {
        return "Runs or debugs an Aussom Server project (config.yaml + applications.yaml).";
    }

    @Override
    public Icon getIcon() {
        return AussomIcons.FILE;
    }

    @Override
    public @NotNull String getId() {
        return ID;
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        return factories.getValue();
    }
}
