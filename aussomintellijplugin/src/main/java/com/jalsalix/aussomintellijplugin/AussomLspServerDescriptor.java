/*
 * Describes how the IDE starts the project-wide Aussom language server. createCommandLine extracts
 * the LSP jar bundled in the plugin into a new temporary directory and builds a `java -jar`
 * command that runs it. isSupportedFile limits the server to files with the Aussom extensions.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.lsp.api.ProjectWideLspServerDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

public class AussomLspServerDescriptor extends ProjectWideLspServerDescriptor {
    private static final Logger LOG = Logger.getInstance(AussomLspServerDescriptor.class);
    private static final String LSP_JAR_RESOURCE = "/lsp/aussom-lsp.jar";

    public AussomLspServerDescriptor(@NotNull Project project) {
        super(project, "Aussom");
    }

    @Override
    public boolean isSupportedFile(@NotNull VirtualFile file) {
        return AussomFileType.isAussomExtension(file.getExtension());
    }

    @Override
    public @NotNull GeneralCommandLine createCommandLine() throws ExecutionException {
        // Each call extracts the jar into its own new temporary directory.
        final Path serverPath = extractLspServer();
        
        // The command line resolves the "java" executable itself, since no Java path is configured
        // here.
        final GeneralCommandLine commandLine = new GeneralCommandLine("java", "-jar", serverPath.toString());
        // Process output and input are decoded and encoded as UTF-8.
        commandLine.withCharset(StandardCharsets.UTF_8);
        
        return commandLine;
    }

    private @NotNull Path extractLspServer() {
        try {
            final Path tempDir = Files.createTempDirectory("aussom-lsp");
            final Path jarPath = tempDir.resolve("aussom-lsp.jar");

            if (!Files.exists(jarPath)) {
                try (final InputStream is = getClass().getResourceAsStream(LSP_JAR_RESOURCE)) {
                    // A missing resource stops the launch with an exception instead of starting a
                    // server without its jar.
                    if (is == null) {
                        throw new IllegalStateException("Aussom LSP server JAR not found in plugin resources");
                    }
                    Files.copy(is, jarPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // The directory is registered before its file: deletion on exit runs in reverse
                // order, so the file goes first and the emptied directory after it.
                tempDir.toFile().deleteOnExit();
                jarPath.toFile().deleteOnExit();
            }

            return jarPath;
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so it leaves createCommandLine as a
            // RuntimeException rather than an ExecutionException.
            throw new RuntimeException("Failed to extract Aussom LSP server", e);
        }
    }
}
