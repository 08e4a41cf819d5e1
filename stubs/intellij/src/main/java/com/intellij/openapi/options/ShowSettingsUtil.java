// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import hostexample.User;

/**
 * Opens the settings dialog at a page.
 */
public final class ShowSettingsUtil {

    /**
     * The settings pages plugins registered.
     */
    public static final ExtensionPointName<Configurable> PAGES = new ExtensionPointName<>("com.intellij.applicationConfigurable");

    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    private ShowSettingsUtil() {
    }

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the page with the display name; OK applies its changes.
     */
    public void showSettingsDialog(Project project, String nameToSelect) {
        for (Configurable page : PAGES.getExtensionList()) {
            if (page.getDisplayName().equals(nameToSelect)) {
                User.editSettings(page);
                return;
            }
        }
    }
}
