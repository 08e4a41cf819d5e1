package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.UnaryOperator;

import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link DAPClient} for an Aussom Server attach session.
 *
 * <p>Besides wrapping {@code stackTrace} to drop source-less frames the way
 * {@link AussomDAPClient} does, this subclass:</p>
 *
 * <ul>
 *   <li>Keeps a static registry of its live instance per project so other
 *       code can find the client via {@link #findActive}.</li>
 *   <li>Captures the {@link Launcher} built during connect so a
 *       client-initiated {@code aussom/invokeMethod} request can be
 *       sent through its remote endpoint.</li>
 *   <li>Removes itself from the registry on {@link #dispose} and when the
 *       debug session of the {@link DAPDebugProcess} stops.</li>
 * </ul>
 */
public final class AussomServerDAPClient extends DAPClient {

    /**
     * Logs each invokeMethod target.
     */
    private static final Logger LOG = Logger.getInstance(AussomServerDAPClient.class);

    /** Live registry of currently-attached clients, keyed by project. */
    private static final Map<Project, AussomServerDAPClient> ACTIVE = new ConcurrentHashMap<>();

    private final Project project;
    /**
     * Set by createLauncher during connect. Null until then, which invokeMethod reports as a
     * failed future.
     */
    private volatile Launcher<? extends IDebugProtocolServer> capturedLauncher;
    /**
     * Same lazily built, double-checked proxy as in AussomDAPClient, so stackTrace frames are
     * filtered here too.
     */
    private volatile IDebugProtocolServer wrappedProtocolServer;

    public AussomServerDAPClient(@NotNull DAPDebugProcess debugProcess,
                                 @NotNull Map<String, Object> dapParameters,
                                 boolean isDebug,
                                 @NotNull DebugMode debugMode,
                                 @NotNull ServerTrace serverTrace,
                                 @Nullable DAPClient parent) {
        // Each new client replaces any earlier one for the same project in the registry.
        super(debugProcess, dapParameters, isDebug, debugMode, serverTrace, parent);
        this.project = debugProcess.getProject();
        // Registered in the constructor, before connect, so findActive can return a client whose
        // launcher is still null.
        ACTIVE.put(project, this);
        // Line markers depend on whether a client is active, so they are recomputed whenever the
        // registry changes.
        refreshLineMarkers(project);
        // Also drop the registry entry when the debug session stops,
        // not only when this client is disposed.
        XDebugSession session = debugProcess.getSession();
        if (session != null) {
            session.addSessionListener(new XDebugSessionListener() {
                @Override
                public void sessionStopped() {
                    evict();
                }
            });
        }
    }

    @Override
    protected Launcher<? extends IDebugProtocolServer> createLauncher(UnaryOperator<MessageConsumer> wrapper,
                                                                      InputStream in,
                                                                      OutputStream out,
                                                                      ExecutorService executor) {
        Launcher<? extends IDebugProtocolServer> launcher =
                super.createLauncher(wrapper, in, out, executor);
        // Kept so invokeMethod can reach the remote endpoint, which the superclass does not expose
        // here.
        this.capturedLauncher = launcher;
        return launcher;
    }

    @Override
    public IDebugProtocolServer getDebugProtocolServer() {
        IDebugProtocolServer real = super.getDebugProtocolServer();
        if (real == null) {
            return null;
        }
        IDebugProtocolServer cached = wrappedProtocolServer;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (wrappedProtocolServer == null) {
                wrappedProtocolServer = AussomDAPClient.wrap(real);
            }
            return wrappedProtocolServer;
        }
    }

    @Override
    public void dispose() {
        // Eviction runs before super.dispose, so findActive stops returning this client before it
        // is torn down.
        evict();
        super.dispose();
    }

    private void evict() {
        // Two-argument remove deletes only if the entry is still this instance. A newer client for
        // the same project is left alone, and a second call from dispose or sessionStopped does
        // nothing and skips the redundant refresh.
        if (ACTIVE.remove(project, this)) {
            refreshLineMarkers(project);
        }
    }

    /**
     * Restart the daemon code analyzer for this project so line markers
     * are recomputed. Skipped if the project has been disposed by the
     * time the task runs.
     */
    private static void refreshLineMarkers(@NotNull Project project) {
        // Deferred to the event thread; the project may be disposed by the time it runs, hence the
        // check.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (project.isDisposed()) {
                return;
            }
            DaemonCodeAnalyzer.getInstance(project).restart();
        });
    }

    /** @return the live attached client for {@code project}, or {@code null}. */
    @Nullable
    public static AussomServerDAPClient findActive(@NotNull Project project) {
        return ACTIVE.get(project);
    }

    /**
     * Send a client-initiated {@code aussom/invokeMethod} request to the
     * Aussom Server. Fails immediately if the launcher is not connected yet.
     *
     * @param app       the app name to target
     * @param method    the method to invoke
     */
    @NotNull
    public CompletableFuture<Object> invokeMethod(@NotNull String app, @NotNull String method) {
        // Read once into a local so the null check and the use see the same launcher.
        Launcher<? extends IDebugProtocolServer> launcher = capturedLauncher;
        if (launcher == null) {
            CompletableFuture<Object> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException(
                    "Aussom Server DAP launcher not yet connected."));
            return failed;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", app);
        params.put("method", method);
        LOG.info("Aussom Server invokeMethod: app=" + app + " method=" + method);
        // Sent as a custom JSON-RPC request outside the DAP interface; the reply is returned as an
        // untyped Object.
        return launcher.getRemoteEndpoint().request("aussom/invokeMethod", params);
    }
}
