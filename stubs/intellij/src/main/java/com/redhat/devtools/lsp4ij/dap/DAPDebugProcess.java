// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap;

import com.intellij.codeInsight.highlighting.BackgroundHighlightingUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptor;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;

/**
 * The debugger's side of one debug adapter session: starts the adapter (launch mode) or connects
 * to attachAddress:attachPort (attach mode), lets the descriptor's client speak DAP to it, shows
 * the adapter's output and, when a thread stops, that thread's frames and the evaluate input
 * before resuming it. The session ends with the debuggee or with Stop.
 */
public class DAPDebugProcess {

    private static final long TIMEOUT_SECONDS = 60;

    private final Project project;
    private final Session session = new Session();
    private final DebugAdapterDescriptor descriptor;
    private final DAPRunConfigurationOptions options;
    private final CompletableFuture<Void> terminated = new CompletableFuture<>();
    /** Output shown before the console is there; guarded by itself. */
    private final List<String> early = new ArrayList<>();
    private Consumer<String> console;
    private DAPClient client;
    private Process adapter;
    private Closeable connection;
    private volatile Integer exitCode;
    /** The showing and resuming of the last stop. */
    private volatile CompletableFuture<?> resumed = CompletableFuture.completedFuture(null);
    private boolean stopped;
    /** The evaluate inputs opened so far, which number their in-memory files. */
    private int evaluateInputs;

    public DAPDebugProcess(Project project, DebugAdapterDescriptor descriptor, DAPRunConfigurationOptions options) {
        this.project = project;
        this.descriptor = descriptor;
        this.options = options;
    }

    public Project getProject() {
        return project;
    }

    /**
     * A session of its own here; LSP4IJ's process gets the host's XDebugSession when it is built.
     */
    public XDebugSession getSession() {
        return session;
    }

    /**
     * Starts the session: the adapter, then initialize and the launch or attach request the
     * descriptor's parameters name, and the resuming of a stop at the entry. Returns the session as
     * the run's process.
     */
    public ProcessHandler start() throws ExecutionException {
        try {
            InputStream in;
            OutputStream out;
            if (options.getDebugMode() == DebugMode.LAUNCH) {
                OSProcessHandler handler = (OSProcessHandler) descriptor.startServer();
                print("Debug adapter: " + handler.getCommandLine().getCommandLineString());
                adapter = handler.getProcess();
                Thread.ofPlatform().start(() -> pump(adapter.getErrorStream()));
                in = adapter.getInputStream();
                out = adapter.getOutputStream();
                connection = out;
            } else {
                Socket socket = new Socket(options.getAttachAddress(), Integer.parseInt(options.getAttachPort()));
                print("Debug adapter: " + options.getAttachAddress() + ":" + options.getAttachPort());
                in = socket.getInputStream();
                out = socket.getOutputStream();
                connection = socket;
            }
            Map<String, Object> parameters = descriptor.getDapParameters();
            client = descriptor.createClient(this, parameters, true, options.getDebugMode(), ServerTrace.off, null);
            Future<Void> listening = client.connect(in, out);
            Thread.ofPlatform().start(() -> {
                try {
                    listening.get();
                } catch (Exception ignored) {
                    // The connection ended either way.
                }
                terminated.complete(null);
            });
            IDebugProtocolServer server = client.getDebugProtocolServer();
            InitializeRequestArguments init = new InitializeRequestArguments();
            init.setClientID("host");
            init.setAdapterID(String.valueOf(parameters.get("type")));
            init.setLinesStartAt1(true);
            init.setColumnsStartAt1(true);
            await(server.initialize(init));
            print("DAP " + parameters.get("request") + " " + parameters);
            await("attach".equals(parameters.get("request")) ? server.attach(parameters) : server.launch(parameters));
            await(resumed);
        } catch (ExecutionException e) {
            stop();
            throw e;
        } catch (Exception e) {
            stop();
            Throwable cause = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null ? e.getCause() : e;
            throw new ExecutionException("Debug session failed: " + cause.getMessage());
        }
        return new Handler();
    }

    /**
     * Waits for the adapter's answer; fails when the adapter ends first.
     */
    private void await(CompletableFuture<?> answer) throws Exception {
        CompletableFuture.anyOf(answer, terminated).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (!answer.isDone()) {
            throw new IOException("the debug adapter ended");
        }
        answer.get();
    }

    private void pump(InputStream in) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                print(line);
            }
        } catch (IOException ignored) {
            // The adapter ended.
        }
    }

    private void print(String line) {
        synchronized (early) {
            if (console == null) {
                early.add(line);
            } else {
                console.accept(line);
            }
        }
    }

    public void output(OutputEventArguments args) {
        String text = args.getOutput();
        print(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
    }

    public void exited(ExitedEventArguments args) {
        exitCode = args.getExitCode();
    }

    public void terminated() {
        terminated.complete(null);
    }

    /**
     * Shows the stopped thread's frames and opens the evaluate input, then resumes the thread.
     */
    public void stopped(StoppedEventArguments args) {
        IDebugProtocolServer server = client.getDebugProtocolServer();
        int threadId = args.getThreadId() == null ? 0 : args.getThreadId();
        StackTraceArguments trace = new StackTraceArguments();
        trace.setThreadId(threadId);
        resumed = server.threads().thenCompose(threads -> {
            for (org.eclipse.lsp4j.debug.Thread t : threads.getThreads()) {
                if (t.getId() == threadId) {
                    print("Stopped (" + args.getReason() + ") in thread " + t.getName() + ":");
                }
            }
            return server.stackTrace(trace);
        }).thenCompose(response -> {
            for (StackFrame f : response.getStackFrames()) {
                print("  at " + f.getName() + " (" + (f.getSource() == null ? "no source" : f.getSource().getName())
                        + ":" + f.getLine() + ")");
            }
            openEvaluateInput();
            print("Resumed.");
            ContinueArguments resume = new ContinueArguments();
            resume.setThreadId(threadId);
            // Resumes at once; LSP4IJ leaves the thread paused until the user resumes it.
            return server.continue_(resume);
        }).exceptionally(e -> {
            print("Debugger: " + e.getMessage());
            return null;
        });
    }

    /**
     * Opens an evaluate input, an editor on an in-memory expression file, and tells whether its
     * background highlighting is off.
     */
    private void openEvaluateInput() {
        LightVirtualFile file = new LightVirtualFile("DAPExpressionCodeFragment" + ++evaluateInputs, "");
        Editor editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file));
        print("Evaluate input " + file.getName() + ": background highlighting "
                + (BackgroundHighlightingUtil.isBackgroundHighlightingDisabledIn(editor) ? "off" : "on"));
    }

    /**
     * Disconnects (ending the debuggee), closes the connection and waits for the adapter; tells
     * the session's listeners. Runs once.
     */
    private synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        IDebugProtocolServer server = client == null ? null : client.getDebugProtocolServer();
        try {
            if (server != null) {
                DisconnectArguments disconnect = new DisconnectArguments();
                disconnect.setTerminateDebuggee(true);
                server.disconnect(disconnect).get(10, TimeUnit.SECONDS);
            }
            if (client != null) {
                client.dispose();
            }
            if (connection != null) {
                connection.close();
            }
            if (adapter != null && !adapter.waitFor(10, TimeUnit.SECONDS)) {
                adapter.destroy();
            }
        } catch (Exception e) {
            print("Debugger: " + e.getMessage());
        }
        session.stop();
        terminated.complete(null);
    }

    /**
     * The session as the run's process: its output is the debugger console, it ends when the
     * debuggee has terminated (exit code from the adapter) or on Stop.
     */
    private final class Handler extends ProcessHandler {

        @Override
        public void startNotify(Consumer<String> output) {
            synchronized (early) {
                console = output;
                early.forEach(output);
                early.clear();
            }
        }

        @Override
        public int waitFor() {
            terminated.join();
            stop();
            Integer code = exitCode;
            return code != null ? code : adapter != null && !adapter.isAlive() ? adapter.exitValue() : 0;
        }

        @Override
        public void destroyProcess() {
            stop();
        }
    }

    /**
     * The debug session the plugin's client listens to.
     */
    private static final class Session implements XDebugSession {

        private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void addSessionListener(XDebugSessionListener listener) {
            listeners.add(listener);
        }

        void stop() {
            listeners.forEach(XDebugSessionListener::sessionStopped);
        }
    }
}
