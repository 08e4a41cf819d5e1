// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The folders that make up a project; here the project's base folder.
 */
public final class ProjectRootManager {

    private final Project project;

    public ProjectRootManager(Project project) {
        this.project = project;
    }

    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class);
    }

    public VirtualFile[] getContentRoots() {
        // Gives only the project's base folder, where IntelliJ gives the content roots of every
        // module.
        return new VirtualFile[]{new VirtualFile(project.getBasePath())};
    }
}
