// Stand-in for the host (IntelliJ platform LSP API), written for this project from the plugin's calls.
package com.intellij.platform.lsp.api;

import com.intellij.openapi.project.Project;

/**
 * A language server that serves the whole project.
 */
public abstract class ProjectWideLspServerDescriptor extends LspServerDescriptor {
    protected ProjectWideLspServerDescriptor(Project project, String presentableName) {
        super(project, presentableName);
    }
}
