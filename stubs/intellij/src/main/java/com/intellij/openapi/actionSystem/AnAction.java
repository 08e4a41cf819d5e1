// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Something the user can do from a menu, toolbar or gutter.
 */
public abstract class AnAction {

    private final String text;
    private final String description;
    private final Icon icon;

    protected AnAction() {
        this(null, null, null);
    }

    protected AnAction(String text, String description, Icon icon) {
        this.text = text;
        this.description = description;
        this.icon = icon;
    }

    public String getTemplateText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the presentation for the event; by default the action stays enabled.
     */
    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    /**
     * Updates the action for the event and performs it if it is enabled; returns whether it ran.
     */
    public boolean performIfEnabled(AnActionEvent e) {
        update(e);
        if (!e.getPresentation().isEnabled() || !e.getPresentation().isVisible()) {
            return false;
        }
        actionPerformed(e);
        return true;
    }
}
