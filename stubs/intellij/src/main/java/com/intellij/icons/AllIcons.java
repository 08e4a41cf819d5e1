// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The host's own icons; here plain coloured marks.
 */
public final class AllIcons {

    private AllIcons() {
    }

    private static Icon mark(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(3, 3, 10, 10);
        g.dispose();
        return new ImageIcon(image);
    }

    /**
     * Toolbar action icons.
     */
    public static final class Actions {
        public static final Icon Refresh = mark(Color.BLUE);
        public static final Icon CheckOut = mark(Color.GRAY);

        private Actions() {
        }
    }

    /**
     * Run configuration icons.
     */
    public static final class RunConfigurations {
        private RunConfigurations() {
        }

        /**
         * Test state icons.
         */
        public static final class TestState {
            public static final Icon Run = mark(Color.GREEN);

            private TestState() {
            }
        }
    }
}
