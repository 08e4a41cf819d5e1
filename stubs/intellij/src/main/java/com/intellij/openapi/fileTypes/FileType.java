// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/**
 * A kind of file the host recognises.
 */
public interface FileType {
    String getName();

    String getDescription();

    String getDefaultExtension();

    Icon getIcon();
}
