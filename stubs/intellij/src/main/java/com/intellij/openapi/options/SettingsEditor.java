// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/**
 * The editing form of a settings object, such as a run configuration.
 */
public abstract class SettingsEditor<Settings> {

    private JComponent component;

    protected abstract void resetEditorFrom(Settings s);

    protected abstract void applyEditorTo(Settings s) throws ConfigurationException;

    protected abstract JComponent createEditor();

    /**
     * The form, made on first request.
     */
    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }

    public final void resetFrom(Settings s) {
        getComponent();
        resetEditorFrom(s);
    }

    public final void applyTo(Settings s) throws ConfigurationException {
        getComponent();
        applyEditorTo(s);
    }
}
