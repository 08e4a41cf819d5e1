/*
 * Stand-in for the debug adapter of the aussom runtime (`aussom -db`), written for this project (the
 * runtime in this code base has none). It speaks DAP over its standard input and output, or over one
 * localhost connection with --debug-port, and runs the script with the real aussom launcher named by
 * the environment variable AUSSOM_LAUNCHER, sending the script's output as output events.
 */
package com.jalsalix.aussomdebug;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArgumentsCategory;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.StackFrame;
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

/**
 * {@code aussom -db [-t] [--debug-suspend-on-entry] [--debug-log f] [--debug-port p] [file]}: one
 * debug session of one script. Launch runs the launch's program (else the file), attach runs the
 * file; with stop-on-entry the script waits, stopped at its entry, until continue. The frames it
 * has are the script's entry and the runtime process, which has no source.
 */
public final class DebugAdapter implements IDebugProtocolServer {

    private static final int THREAD_ID = 1;

    private final String launcher;
    private final boolean testMode;
    private final boolean suspendOnEntry;
    private final String file;
    private IDebugProtocolClient client;
    private List<String> command;
    private String program;
    private String cwd;
    private volatile Process process;
    /** Between launch or attach and the script's end: the script is waiting or running. */
    private volatile boolean live;

    private DebugAdapter(String launcher, boolean testMode, boolean suspendOnEntry, String file) {
        this.launcher = launcher;
        this.testMode = testMode;
        this.suspendOnEntry = suspendOnEntry;
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        boolean test = false;
        boolean suspend = false;
        String log = null;
        Integer port = null;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-db" -> { }
                case "-t" -> test = true;
                case "--debug-suspend-on-entry" -> suspend = true;
                case "--debug-log" -> log = args[++i];
                case "--debug-port" -> port = Integer.parseInt(args[++i]);
                default -> file = args[i];
            }
        }
        String launcher = System.getenv("AUSSOM_LAUNCHER");
        if (launcher == null) {
            System.err.println("AUSSOM_LAUNCHER does not name the aussom launcher.");
            System.exit(2);
        }
        DebugAdapter adapter = new DebugAdapter(launcher, test, suspend, file);
        InputStream in = System.in;
        OutputStream out = System.out;
        if (port != null) {
            // Port 0 picks a free one; the line tells which.
            try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                System.out.println("Listening on localhost:" + server.getLocalPort());
                System.out.flush();
                Socket socket = server.accept();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
        } else {
            // Standard output carries the protocol; anything else printed goes to standard error.
            System.setOut(System.err);
        }
        PrintWriter trace = log == null ? null : new PrintWriter(new FileWriter(log, StandardCharsets.UTF_8), true);
        Launcher<IDebugProtocolClient> dap = DSPLauncher.createServerLauncher(adapter, in, out, false, trace);
        adapter.client = dap.getRemoteProxy();
        // The session ends when the client closes the connection.
        dap.startListening().get();
        Process p = adapter.process;
        if (p != null) {
            p.destroy();
        }
        System.exit(0);
    }

    @Override
    public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
        return CompletableFuture.completedFuture(new Capabilities());
    }

    @Override
    public CompletableFuture<Void> launch(Map<String, Object> args) {
        String target = args.get("program") instanceof String p && !p.isBlank() ? p : file;
        List<String> scriptArgs = new ArrayList<>();
        if (args.get("args") instanceof List<?> list) {
            list.forEach(a -> scriptArgs.add(String.valueOf(a)));
        }
        return begin(target, scriptArgs, args.get("cwd") instanceof String c ? c : null,
                Boolean.TRUE.equals(args.get("stopOnEntry")));
    }

    @Override
    public CompletableFuture<Void> attach(Map<String, Object> args) {
        return begin(file, List.of(), null, false);
    }

    /**
     * Makes the script's command line; stops at the entry or starts it.
     */
    private synchronized CompletableFuture<Void> begin(String target, List<String> scriptArgs, String dir,
                                                       boolean stopOnEntry) {
        if (target == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("No script to run."));
        }
        program = Path.of(target).toAbsolutePath().toString();
        cwd = dir;
        command = new ArrayList<>(List.of(launcher));
        if (testMode) {
            command.add("-t");
        }
        command.add(program);
        command.addAll(scriptArgs);
        live = true;
        if (stopOnEntry || suspendOnEntry) {
            StoppedEventArguments stopped = new StoppedEventArguments();
            stopped.setReason(StoppedEventArgumentsReason.ENTRY);
            stopped.setThreadId(THREAD_ID);
            client.stopped(stopped);
        } else {
            start();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
        if (live && process == null) {
            start();
        }
        ContinueResponse response = new ContinueResponse();
        response.setAllThreadsContinued(true);
        return CompletableFuture.completedFuture(response);
    }

    /**
     * Runs the script; its output lines become output events, its end the exited and terminated
     * events.
     */
    private void start() {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (cwd != null) {
            builder.directory(Path.of(cwd).toFile());
        }
        try {
            process = builder.start();
            process.getOutputStream().close();
        } catch (IOException e) {
            output(OutputEventArgumentsCategory.STDERR, "Cannot run " + launcher + ": " + e.getMessage());
            end(2);
            return;
        }
        java.lang.Thread err = pump(process.getErrorStream(), OutputEventArgumentsCategory.STDERR);
        java.lang.Thread out = pump(process.getInputStream(), OutputEventArgumentsCategory.STDOUT);
        java.lang.Thread.ofPlatform().start(() -> {
            try {
                int code = process.waitFor();
                err.join();
                out.join();
                end(code);
            } catch (InterruptedException e) {
                java.lang.Thread.currentThread().interrupt();
            }
        });
    }

    private java.lang.Thread pump(InputStream in, String category) {
        return java.lang.Thread.ofPlatform().start(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    output(category, line);
                }
            } catch (IOException ignored) {
                // The script closed its output.
            }
        });
    }

    private void output(String category, String line) {
        OutputEventArguments event = new OutputEventArguments();
        event.setCategory(category);
        event.setOutput(line + "\n");
        client.output(event);
    }

    private void end(int code) {
        live = false;
        ExitedEventArguments exited = new ExitedEventArguments();
        exited.setExitCode(code);
        client.exited(exited);
        client.terminated(new TerminatedEventArguments());
    }

    @Override
    public CompletableFuture<ThreadsResponse> threads() {
        ThreadsResponse response = new ThreadsResponse();
        org.eclipse.lsp4j.debug.Thread main = new org.eclipse.lsp4j.debug.Thread();
        main.setId(THREAD_ID);
        main.setName("main");
        response.setThreads(live ? new org.eclipse.lsp4j.debug.Thread[]{main} : new org.eclipse.lsp4j.debug.Thread[0]);
        return CompletableFuture.completedFuture(response);
    }

    @Override
    public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
        StackTraceResponse response = new StackTraceResponse();
        List<StackFrame> frames = new ArrayList<>();
        if (live && args.getThreadId() == THREAD_ID) {
            Source source = new Source();
            source.setName(Path.of(program).getFileName().toString());
            source.setPath(program);
            frames.add(frame(1, testMode ? "tests" : "main", source, 1));
            Process p = process;
            frames.add(frame(2, "aussom" + (p == null ? "" : " (pid " + p.pid() + ")"), null, 0));
        }
        response.setStackFrames(frames.toArray(new StackFrame[0]));
        response.setTotalFrames(frames.size());
        return CompletableFuture.completedFuture(response);
    }

    private static StackFrame frame(int id, String name, Source source, int line) {
        StackFrame frame = new StackFrame();
        frame.setId(id);
        frame.setName(name);
        frame.setSource(source);
        frame.setLine(line);
        frame.setColumn(line);
        return frame;
    }

    /**
     * Ends the script; the adapter ends when the client then closes the connection.
     */
    @Override
    public CompletableFuture<Void> disconnect(DisconnectArguments args) {
        Process p = process;
        if (p != null) {
            p.destroy();
        }
        return CompletableFuture.completedFuture(null);
    }
}
