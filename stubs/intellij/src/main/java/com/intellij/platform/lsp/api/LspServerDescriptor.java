// Stand-in for the host (IntelliJ platform LSP API), written for this project from the plugin's calls.
package com.intellij.platform.lsp.api;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Describes a language server: which files it serves and the command line that starts it.
 */
public abstract class LspServerDescriptor {

    private final String presentableName;

    protected LspServerDescriptor(Project project, String presentableName) {
        // The project is dropped; IntelliJ's descriptor keeps it for getProject.
        this.presentableName = presentableName;
    }

    public String getPresentableName() {
        return presentableName;
    }

    public abstract boolean isSupportedFile(VirtualFile file);

    public abstract GeneralCommandLine createCommandLine() throws ExecutionException;
}
