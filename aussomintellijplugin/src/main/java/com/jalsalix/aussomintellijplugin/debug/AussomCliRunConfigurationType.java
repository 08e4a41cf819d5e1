/*
 * Registers the "Aussom CLI" run configuration type with its id, display name, description and
 * file icon, plus one factory created lazily.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jalsalix.aussomintellijplugin.AussomIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class AussomCliRunConfigurationType implements ConfigurationType {

    public static final String ID = "AussomCliRunConfiguration";

    /**
     * The array is built on first access, and the same array is returned on later calls. The
     * factory gets this type as its owner.
     */
    private final NotNullLazyValue<ConfigurationFactory[]> factories =
            NotNullLazyValue.createValue(() -> new ConfigurationFactory[]{
                    new AussomCliRunConfigurationFactory(this)
            });

    public static AussomCliRunConfigurationType getInstance() {
        // Looks up the instance registered on the configuration-type extension point instead of
        // constructing one, so callers share the platform's object and its factory.
        return ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(AussomCliRunConfigurationType.class);
    }

    @Override
    public @NotNull String getDisplayName() {
        return "Aussom CLI";
    }

    @Override
    public String getConfigurationTypeDescription() {
        return "Runs or debugs an Aussom (.aus) script with the Aussom CLI.";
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
