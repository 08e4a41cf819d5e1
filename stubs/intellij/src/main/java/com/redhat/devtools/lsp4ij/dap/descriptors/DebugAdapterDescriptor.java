// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.descriptors;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.fileTypes.FileType;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.util.Map;

/**
 * How one debug session's adapter is started and what it is sent.
 */
public abstract class DebugAdapterDescriptor {

    protected final RunConfigurationOptions options;
    protected final ExecutionEnvironment environment;

    protected DebugAdapterDescriptor(RunConfigurationOptions options, ExecutionEnvironment environment,
                                     DebugAdapterServerDefinition serverDefinition) {
        this.options = options;
        // The server definition argument is dropped here, whereas LSP4IJ's descriptor keeps it for
        // its subclasses to read.
        this.environment = environment;
    }

    /**
     * Starts the adapter process.
     */
    public abstract ProcessHandler startServer() throws ExecutionException;

    protected OSProcessHandler startServer(GeneralCommandLine commandLine) throws ExecutionException {
        return new OSProcessHandler(commandLine);
    }

    /**
     * The arguments of the DAP launch or attach request.
     */
    public abstract Map<String, Object> getDapParameters();

    public DAPClient createClient(DAPDebugProcess debugProcess, Map<String, Object> dapParameters, boolean isDebug,
                                  DebugMode debugMode, ServerTrace serverTrace, DAPClient parent) {
        return new DAPClient(debugProcess, dapParameters, isDebug, debugMode, serverTrace, parent);
    }

    public FileType getFileType() {
        return null;
    }
}
