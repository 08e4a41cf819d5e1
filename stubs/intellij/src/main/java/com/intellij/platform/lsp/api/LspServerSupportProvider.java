// Stand-in for the host (IntelliJ platform LSP API), written for this project from the plugin's calls.
package com.intellij.platform.lsp.api;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Told about each opened file; starts the language servers that serve it.
 */
public interface LspServerSupportProvider {

    void fileOpened(Project project, VirtualFile file, LspServerStarter serverStarter);

    /**
     * Starts a described server unless it already runs.
     */
    interface LspServerStarter {
        void ensureServerStarted(LspServerDescriptor descriptor);
    }
}
