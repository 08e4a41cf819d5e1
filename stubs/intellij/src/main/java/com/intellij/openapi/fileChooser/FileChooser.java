// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

import hostexample.User;

/**
 * Lets the user pick one file or folder.
 */
public final class FileChooser {

    private FileChooser() {
    }

    /**
     * The picked file, or null if the user cancelled or picked something the descriptor refuses.
     */
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        Path picked = User.choose(descriptor);
        if (picked == null) {
            return null;
        }
        VirtualFile file = new VirtualFile(picked);
        return descriptor.isFileSelectable(file) ? file : null;
    }
}
