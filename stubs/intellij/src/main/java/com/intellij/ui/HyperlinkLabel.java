// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A clickable link text.
 */
public class HyperlinkLabel extends JButton {

    public HyperlinkLabel(String text) {
        super("<html><u>" + text + "</u></html>");
        setBorderPainted(false);
        setContentAreaFilled(false);
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        addActionListener(e -> listener.hyperlinkUpdate(
                new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null)));
    }
}
