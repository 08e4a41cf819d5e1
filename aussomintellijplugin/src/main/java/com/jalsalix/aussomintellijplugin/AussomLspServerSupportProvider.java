/*
 * Starts the Aussom language server when a file with an Aussom extension is opened, and ignores
 * all other files.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.lsp.api.LspServerSupportProvider;

import org.jetbrains.annotations.NotNull;

public class AussomLspServerSupportProvider implements LspServerSupportProvider {
    @Override
    public void fileOpened(@NotNull Project project, 
                           @NotNull VirtualFile file, 
                           @NotNull LspServerSupportProvider.LspServerStarter serverStarter) {
        if (AussomFileType.isAussomExtension(file.getExtension())) {
            // A new descriptor is created on each matching open, and the starter is relied on to
            // start the server only if it is not already running.
            serverStarter.ensureServerStarted(new AussomLspServerDescriptor(project));
        }
    }
}
