// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.actions;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

/**
 * Makes run configurations from the place the user asks to run.
 */
public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {

    public abstract ConfigurationFactory getConfigurationFactory();

    protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context,
                                                             Ref<PsiElement> sourceElement);

    public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

    /**
     * A new configuration set up for the context, or null if this producer does not apply there.
     */
    @SuppressWarnings("unchecked")
    public RunnerAndConfigurationSettings createConfigurationFromContext(ConfigurationContext context) {
        RunnerAndConfigurationSettings settings =
                RunManager.getInstance(context.getProject()).createConfiguration("", getConfigurationFactory());
        Ref<PsiElement> source = new Ref<>(context.getPsiLocation());
        // The producer's source Ref is dropped; IntelliJ hands it back in a
        // ConfigurationFromContext.
        return setupConfigurationFromContext((T) settings.getConfiguration(), context, source) ? settings : null;
    }
}
