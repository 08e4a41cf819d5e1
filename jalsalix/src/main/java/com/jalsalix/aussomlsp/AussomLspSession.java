package com.jalsalix.aussomlsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * In-process launcher for the Aussom LSP server.
 *
 * <p>Owns lifecycle bookkeeping around {@link AussomLanguageServer}: wires up
 * the LSP4J {@link Launcher} against the supplied streams, forwards
 * {@code exit} notifications to a callback, and closes its streams when
 * stopped.
 *
 * <p>This class does <em>not</em> configure logging, call
 * {@link System#exit(int)}, or touch the JVM's stdin/stdout - those are the
 * caller's responsibility.
 */
public class AussomLspSession {

    private static final Logger LOG = Logger.getLogger(AussomLspSession.class.getName());

    private final InputStream in;
    private final OutputStream out;
    private final AussomLanguageServer server;
    private Future<Void> listening;
    private Runnable onExit;
    /**
     * Makes stop() idempotent; it is volatile because stop may be called from another thread.
     */
    private volatile boolean stopped = false;

    /**
     * @param in  stream the server reads JSON-RPC requests from
     * @param out stream the server writes JSON-RPC responses/notifications to
     */
    public AussomLspSession(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        this.server = new AussomLanguageServer();
    }

    /**
     * Registers a callback invoked when the client sends {@code exit}. The
     * standalone launcher uses this to call {@link System#exit(int)}.
     */
    public void setOnExit(Runnable onExit) {
        // Not applied to the server until start(), which installs handleExit as the server's exit
        // hook.
        this.onExit = onExit;
    }

    /** Returns the underlying server for embedders that need direct access. */
    public AussomLanguageServer getServer() {
        return server;
    }

    /**
     * Wires up the LSP4J launcher and starts the server's listener loop.
     *
     * @return a future that completes when the listening loop terminates
     */
    public Future<Void> start() {
        // The session must be constructed with non-null streams; only stop and handleExit tolerate
        // null.
        Launcher<LanguageClient> launcher =
                LSPLauncher.createServerLauncher(server, in, out);
        LanguageClient client = launcher.getRemoteProxy();
        // Connect happens before listening begins so the server has a client when the first
        // message arrives.
        server.connect(client);
        server.setOnExit(this::handleExit);
        LOG.fine("Embedded aussom-lsp session starting");
        this.listening = launcher.startListening();
        return listening;
    }

    /**
     * Stops the listener by closing both streams and cancelling the
     * listening future.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOG.fine("Embedded aussom-lsp session stopping");
        closeQuietly(in);
        closeQuietly(out);
        if (listening != null) {
            // Cancellation interrupts the listener thread in case closing the streams does not end
            // the read.
            listening.cancel(true);
        }
    }

    private void handleExit() {
        Runnable cb = onExit;
        if (cb != null) {
            try {
                // The callback runs before the stream is closed; with the standalone launcher,
                // System.exit means the close is never reached.
                cb.run();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "onExit callback threw", e);
            }
        }
        // Close the inbound stream so the listening loop can finish.
        closeQuietly(in);
    }

    private static void closeQuietly(InputStream s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(OutputStream s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }
}
