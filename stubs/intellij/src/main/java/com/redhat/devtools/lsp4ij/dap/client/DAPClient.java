// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.client;

import com.intellij.openapi.Disposable;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.UnaryOperator;

import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;

/**
 * The debugger's connection to a debug adapter over DAP; the adapter's events go to its debug
 * process.
 */
public class DAPClient implements IDebugProtocolClient, Disposable {

    private final DAPDebugProcess debugProcess;
    private Launcher<? extends IDebugProtocolServer> launcher;
    private Future<Void> listening;

    public DAPClient(DAPDebugProcess debugProcess, Map<String, Object> dapParameters, boolean isDebug,
                     DebugMode debugMode, ServerTrace serverTrace, DAPClient parent) {
        // Only the debug process is kept. This stub drops the launch or attach parameters, the
        // debug flag, the mode, the trace level and the parent client, while LSP4IJ's client keeps
        // them and uses them for the requests it sends the adapter.
        this.debugProcess = debugProcess;
    }

    /**
     * Connects to the adapter over the streams and starts reading its messages; the future ends
     * with the connection.
     */
    public Future<Void> connect(InputStream in, OutputStream out) {
        launcher = createLauncher(UnaryOperator.identity(), in, out, Executors.newCachedThreadPool());
        listening = launcher.startListening();
        return listening;
    }

    protected Launcher<? extends IDebugProtocolServer> createLauncher(UnaryOperator<MessageConsumer> wrapper,
                                                                     InputStream in, OutputStream out,
                                                                     ExecutorService executorService) {
        return DSPLauncher.createClientLauncher(this, in, out, executorService, wrapper);
    }

    /**
     * The adapter, or null before connect.
     */
    public IDebugProtocolServer getDebugProtocolServer() {
        return launcher == null ? null : launcher.getRemoteProxy();
    }

    @Override
    public void output(OutputEventArguments args) {
        debugProcess.output(args);
    }

    @Override
    public void stopped(StoppedEventArguments args) {
        debugProcess.stopped(args);
    }

    @Override
    public void exited(ExitedEventArguments args) {
        debugProcess.exited(args);
    }

    @Override
    public void terminated(TerminatedEventArguments args) {
        debugProcess.terminated();
    }

    @Override
    public void dispose() {
        if (listening != null) {
            listening.cancel(true);
        }
    }
}
