// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui.components;

import javax.swing.JLabel;

/**
 * The host's label.
 */
public class JBLabel extends JLabel {
    public JBLabel(String text) {
        super(text);
    }
}
