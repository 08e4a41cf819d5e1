// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui.components;

import javax.swing.JTextField;

/**
 * The host's text field.
 */
public class JBTextField extends JTextField {
    public JBTextField() {
    }

    public JBTextField(String text) {
        super(text);
    }
}
