// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from class path resources.
 */
public final class IconLoader {

    private IconLoader() {
    }

    /**
     * The image at the resource path, looked up through the class; null if there is none.
     */
    public static Icon getIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
