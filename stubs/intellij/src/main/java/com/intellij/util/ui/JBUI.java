// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.util.ui;

import java.awt.Dimension;

/**
 * Sizes for the host's UI.
 */
public final class JBUI {

    private JBUI() {
    }

    public static Dimension size(int width, int height) {
        // Not scaled; IntelliJ multiplies by the UI scale.
        return new Dimension(width, height);
    }
}
