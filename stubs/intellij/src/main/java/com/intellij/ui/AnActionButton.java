// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

/**
 * An action shown as a toolbar button.
 */
public abstract class AnActionButton extends AnAction {
    protected AnActionButton(String text, Icon icon) {
        super(text, text, icon);
    }
}
