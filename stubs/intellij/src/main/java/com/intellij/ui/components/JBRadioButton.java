// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

/**
 * The host's radio button.
 */
public class JBRadioButton extends JRadioButton {
    public JBRadioButton(String text, boolean selected) {
        super(text, selected);
    }
}
