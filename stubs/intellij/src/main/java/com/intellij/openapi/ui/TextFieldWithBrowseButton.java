// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A path field with a "…" button that opens a file chooser.
 */
public class TextFieldWithBrowseButton extends JPanel {

    private final JTextField field = new JTextField();
    private final JButton button = new JButton("…");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout(4, 0));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    /**
     * Lets the button open a chooser and put the picked path into the field.
     */
    public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
        button.addActionListener(e -> {
            // The chooser starts with nothing selected; IntelliJ preselects the path already in
            // the field.
            VirtualFile chosen = FileChooser.chooseFile(descriptor, project, null);
            if (chosen != null) {
                field.setText(chosen.getPath());
            }
        });
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
