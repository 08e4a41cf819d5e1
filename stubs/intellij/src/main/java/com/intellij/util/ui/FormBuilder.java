// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lays out a form: one row per component, labels to the left or on top.
 */
public final class FormBuilder {

    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    private FormBuilder() {
    }

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset, boolean labelOnTop) {
        if (labelOnTop) {
            add(label, 0, 2, 0, topInset);
            add(component, 0, 2, 1, 0);
        } else {
            add(label, 0, 1, 0, topInset);
            row--;
            add(component, 1, 1, 1, topInset);
        }
        return this;
    }

    public FormBuilder addComponent(JComponent component) {
        add(component, 0, 2, 1, 4);
        return this;
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        GridBagConstraints c = constraints(0, 2, 1, topInset);
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(component, c);
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }

    private void add(JComponent component, int column, int width, double weightx, int topInset) {
        panel.add(component, constraints(column, width, weightx, topInset));
        row++;
    }

    private GridBagConstraints constraints(int column, int width, double weightx, int topInset) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = weightx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(topInset, 0, 0, 8);
        return c;
    }
}
