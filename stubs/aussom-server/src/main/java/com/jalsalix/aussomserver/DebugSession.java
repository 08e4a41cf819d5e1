/*
 * Stand-in for the Aussom Server runtime, written for this project: the server's debug session
 * (-db), DAP over standard input and output.
 */
package com.jalsalix.aussomserver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArgumentsReason;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

/**
 * The debugger attaches; then the server starts (or the tests run, ending the session), whatever it
 * prints goes to the debugger as output events, and aussom/invokeMethod {app, method} calls a method
 * of a loaded app. With suspend-on-entry the attach stops the one thread at its entry and the run
 * starts on continue. The process ends when the debugger closes the connection.
 */
final class DebugSession implements IDebugProtocolServer {

    private static final int THREAD_ID = 1;

    private final Main.Run run;
    private final boolean suspendOnEntry;
    private IDebugProtocolClient client;
    private volatile AussomServer server;
    /** Stopped at the entry: the run waits for continue. */
    private boolean waiting;

    private DebugSession(Main.Run run, boolean suspendOnEntry) {
        this.run = run;
        this.suspendOnEntry = suspendOnEntry;
    }

    static void serve(Main.Run run, boolean suspendOnEntry) throws Exception {
        DebugSession session = new DebugSession(run, suspendOnEntry);
        Launcher<IDebugProtocolClient> dap = DSPLauncher.createServerLauncher(session, System.in, System.out);
        session.client = dap.getRemoteProxy();
        System.setOut(new PrintStream(new Output(session.client, "stdout"), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Output(session.client, "stderr"), true, StandardCharsets.UTF_8));
        dap.startListening().get();
        System.exit(0);
    }

    @Override
    public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
        return CompletableFuture.completedFuture(new Capabilities());
    }

    @Override
    public CompletableFuture<Void> attach(Map<String, Object> args) {
        if (suspendOnEntry) {
            waiting = true;
            StoppedEventArguments stopped = new StoppedEventArguments();
            stopped.setReason(StoppedEventArgumentsReason.ENTRY);
            stopped.setThreadId(THREAD_ID);
            client.stopped(stopped);
            return CompletableFuture.completedFuture(null);
        }
        return begin();
    }

    @Override
    public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
        CompletableFuture<Void> begun = waiting ? begin() : CompletableFuture.completedFuture(null);
        waiting = false;
        ContinueResponse response = new ContinueResponse();
        response.setAllThreadsContinued(true);
        return begun.thenApply(v -> response);
    }

    /**
     * Starts the server, or the tests in a thread of their own.
     */
    private CompletableFuture<Void> begin() {
        if (run.testFile() != null) {
            Thread.ofPlatform().start(() -> {
                ExitedEventArguments exited = new ExitedEventArguments();
                exited.setExitCode(run.tests());
                client.exited(exited);
                client.terminated(new TerminatedEventArguments());
            });
            return CompletableFuture.completedFuture(null);
        }
        try {
            server = run.server();
            System.out.println("Running; the debugger is attached.");
            return CompletableFuture.completedFuture(null);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(error(e));
        }
    }

    /**
     * Calls the app's method; answers with what it returned.
     */
    @JsonRequest(value = "aussom/invokeMethod", useSegment = false)
    public CompletableFuture<Object> invokeMethod(Map<String, Object> params) {
        String app = String.valueOf(params.get("app"));
        String method = String.valueOf(params.get("method"));
        System.out.println("Invoking " + app + "." + method + "()");
        try {
            if (server == null) {
                throw new IllegalStateException("The server is not running.");
            }
            return CompletableFuture.completedFuture(Map.of("returned", server.invoke(app, method)));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(error(e));
        }
    }

    @Override
    public CompletableFuture<ThreadsResponse> threads() {
        org.eclipse.lsp4j.debug.Thread main = new org.eclipse.lsp4j.debug.Thread();
        main.setId(THREAD_ID);
        main.setName("main");
        ThreadsResponse response = new ThreadsResponse();
        response.setThreads(new org.eclipse.lsp4j.debug.Thread[]{main});
        return CompletableFuture.completedFuture(response);
    }

    /**
     * No frames: the stand-in runs no script code at the entry.
     */
    @Override
    public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
        StackTraceResponse response = new StackTraceResponse();
        response.setStackFrames(new org.eclipse.lsp4j.debug.StackFrame[0]);
        response.setTotalFrames(0);
        return CompletableFuture.completedFuture(response);
    }

    private static ResponseErrorException error(Exception e) {
        return new ResponseErrorException(new ResponseError(ResponseErrorCode.InternalError, e.getMessage(), null));
    }

    @Override
    public CompletableFuture<Void> disconnect(DisconnectArguments args) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Sends each printed line as an output event of the category.
     */
    private static final class Output extends OutputStream {

        private final IDebugProtocolClient client;
        private final String category;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Output(IDebugProtocolClient client, String category) {
            this.client = client;
            this.category = category;
        }

        @Override
        public synchronized void write(int b) {
            line.write(b);
            if (b == '\n') {
                OutputEventArguments event = new OutputEventArguments();
                event.setCategory(category);
                event.setOutput(line.toString(StandardCharsets.UTF_8));
                line.reset();
                client.output(event);
            }
        }
    }
}
