// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * A file's text as seen by a project.
 */
public final class FileViewProvider {

    private final Project project;
    private final VirtualFile virtualFile;
    private final CharSequence contents;

    public FileViewProvider(Project project, VirtualFile virtualFile, CharSequence contents) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.contents = contents;
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    public CharSequence getContents() {
        return contents;
    }
}
