// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.UIManager;

import hostexample.User;

/**
 * Message boxes and choice dialogs; the user answers them (see {@link User}).
 */
public final class Messages {

    private Messages() {
    }

    /**
     * Asks the user to pick one of the options; returns its index, or -1 if the dialog was closed.
     */
    public static int showDialog(Project project, String message, String title, String[] options,
                                 int defaultOptionIndex, Icon icon) {
        return User.pick(title, message, options, defaultOptionIndex, icon);
    }

    public static void showErrorDialog(String message, String title) {
        User.tell("error", title, message);
    }

    public static void showErrorDialog(Project project, String message, String title) {
        // The project is not used here; IntelliJ uses it to find the window the dialog belongs to.
        User.tell("error", title, message);
    }

    public static void showInfoMessage(String message, String title) {
        User.tell("info", title, message);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        User.tell("info", title, message);
    }

    public static void showWarningDialog(String message, String title) {
        User.tell("warning", title, message);
    }

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }
}
