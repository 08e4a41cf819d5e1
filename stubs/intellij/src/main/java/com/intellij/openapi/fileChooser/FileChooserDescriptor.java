// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * What a file chooser may pick, with its title.
 */
public class FileChooserDescriptor {

    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseJars;
    private String title = "";
    private Condition<VirtualFile> fileFilter = f -> true;

    /**
     * Jar contents and multiple choice are not kept.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseJars = chooseJars || chooseJarsAsFiles;
    }

    public FileChooserDescriptor withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Drops the description, which the platform keeps for the dialog.
     */
    public FileChooserDescriptor withDescription(String description) {
        return this;
    }

    public FileChooserDescriptor withFileFilter(Condition<VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    /**
     * Whether the file may be picked: a folder when folders are chosen, else a file the filter
     * accepts; a .jar only when jars are chosen.
     */
    public boolean isFileSelectable(VirtualFile file) {
        return file.isDirectory() ? chooseFolders : chooseFiles && fileFilter.value(file)
                && (chooseJars || !"jar".equalsIgnoreCase(file.getExtension()));
    }
}
