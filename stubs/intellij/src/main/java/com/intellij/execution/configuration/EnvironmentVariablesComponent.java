// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configuration;

import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits environment variables as {@code NAME=value;NAME2=value2} plus a "pass the host's
 * environment" box.
 */
public class EnvironmentVariablesComponent {

    private final JBLabel label = new JBLabel("Environment variables:");
    /**
     * This stub uses a plain text field, so the variables can only be typed as NAME=value pairs
     * split on semicolons; IntelliJ's component also has a browse button that opens a table of the
     * variables.
     */
    private final JTextField field = new JTextField();
    private final JCheckBox passParent = new JCheckBox("Include system environment variables", true);
    private final JPanel panel = new JPanel(new BorderLayout(8, 0));

    public EnvironmentVariablesComponent() {
        panel.add(field, BorderLayout.CENTER);
        panel.add(passParent, BorderLayout.EAST);
    }

    public JBLabel getLabel() {
        return label;
    }

    public JComponent getComponent() {
        return panel;
    }

    public void setEnabled(boolean enabled) {
        field.setEnabled(enabled);
        passParent.setEnabled(enabled);
    }

    public EnvironmentVariablesData getEnvData() {
        Map<String, String> envs = new LinkedHashMap<>();
        for (String pair : field.getText().split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        return EnvironmentVariablesData.create(envs, passParent.isSelected());
    }

    public void setEnvData(EnvironmentVariablesData data) {
        StringJoiner text = new StringJoiner(";");
        data.getEnvs().forEach((k, v) -> text.add(k + "=" + v));
        field.setText(text.toString());
        passParent.setSelected(data.isPassParentEnvs());
    }
}
