/*
 * Supplies the top-level "Aussom" settings page, which only shows fixed HTML text pointing to the
 * Runtimes and Debugger pages. It stores nothing of its own, so apply and reset have no work to
 * do.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.options.Configurable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public final class AussomConfigurable implements Configurable {

    private JPanel panel;

    @Override
    @Nls(capitalization = Nls.Capitalization.Title)
    public String getDisplayName() {
        return "Aussom";
    }

    @Override
    public @Nullable JComponent createComponent() {
        // The panel is built once and kept, so later calls return the same component.
        if (panel == null) {
            panel = new JPanel(new BorderLayout());

            final JTextPane info = new JTextPane();
            info.setContentType("text/html");
            info.setText(
                    "<html><body style='font-family: sans-serif; padding: 8px;'>"
                    + "<p>Aussom language support for IntelliJ.</p>"
                    + "<ul><li>Use <b>Runtimes</b> to register installed Aussom CLI versions.</li>"
                    + "<li>Use <b>Debugger</b> to set default DAP launch options.</li></ul>"
                    + "</body></html>");
            info.setEditable(false);
            info.setOpaque(false);
            panel.add(info, BorderLayout.NORTH);
        }
        return panel;
    }

    @Override
    public boolean isModified() {
        // Always false, because the page has no editable fields, so the platform never sees
        // pending changes to apply.
        return false;
    }

    @Override
    public void apply() {
        // settings currently managed through dedicated pages
    }

    @Override
    public void reset() {
        // settings currently managed through dedicated pages
    }
}
