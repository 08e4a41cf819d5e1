// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Puts a table under a toolbar of Add, Remove and extra action buttons.
 */
public final class ToolbarDecorator {

    private final JTable table;
    private final List<AnAction> actions = new ArrayList<>();

    private ToolbarDecorator(JTable table) {
        this.table = table;
    }

    public static ToolbarDecorator createDecorator(JTable table) {
        return new ToolbarDecorator(table);
    }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
        actions.add(button("Add", action));
        return this;
    }

    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
        actions.add(button("Remove", action));
        return this;
    }

    public ToolbarDecorator addExtraAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public JPanel createPanel() {
        // The buttons here are plain JButtons that are never refreshed, so Remove stays enabled
        // with no row selected, unlike the host's toolbar, which disables Remove until a row is
        // selected.
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (AnAction action : actions) {
            JButton b = new JButton(action.getTemplateText(), action.getIcon());
            b.setToolTipText(action.getDescription());
            b.addActionListener(e -> action.performIfEnabled(new AnActionEvent(null, Map.of())));
            toolbar.add(b);
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    private static AnActionButton button(String text, AnActionButtonRunnable runnable) {
        return new AnActionButton(text, null) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                runnable.run(this);
            }
        };
    }
}
