package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.openapi.diagnostic.Logger;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-Aussom-adapter {@link DAPClient} that wraps the underlying
 * {@link IDebugProtocolServer} so a {@code stackTrace} response has any
 * source-less frames filtered out before the response reaches LSP4IJ.
 *
 * <p>The filter is transparent for well-formed responses
 * — when every frame has a source, the original response object is returned.
 */
final class AussomDAPClient extends DAPClient {

    /**
     * Used only to log how many frames a stackTrace response lost to filtering.
     */
    private static final Logger LOG = Logger.getInstance(AussomDAPClient.class);

    /**
     * Lazily built proxy around the real server. Volatile so the unsynchronized fast path in
     * getDebugProtocolServer sees a fully published proxy.
     */
    private volatile IDebugProtocolServer wrapped;

    AussomDAPClient(@NotNull DAPDebugProcess debugProcess,
                    @NotNull Map<String, Object> dapParameters,
                    boolean isDebug,
                    @NotNull DebugMode debugMode,
                    @NotNull ServerTrace serverTrace,
                    @Nullable DAPClient parent) {
        super(debugProcess, dapParameters, isDebug, debugMode, serverTrace, parent);
    }

    @Override
    public IDebugProtocolServer getDebugProtocolServer() {
        // Until the superclass has a server there is nothing to wrap, and no proxy is cached, so a
        // later call can still build one.
        IDebugProtocolServer real = super.getDebugProtocolServer();
        if (real == null) {
            return null;
        }
        // Double-checked locking: the volatile read skips the lock once the proxy exists, and the
        // locked re-check keeps two racing threads from building two proxies.
        IDebugProtocolServer cached = wrapped;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (wrapped == null) {
                wrapped = wrap(real);
            }
            return wrapped;
        }
    }

    /**
     * Builds a JDK dynamic proxy that forwards every IDebugProtocolServer call to the real server
     * and only post-processes stackTrace results.
     */
    static IDebugProtocolServer wrap(IDebugProtocolServer real) {
        return (IDebugProtocolServer) Proxy.newProxyInstance(
                IDebugProtocolServer.class.getClassLoader(),
                new Class<?>[]{IDebugProtocolServer.class},
                (proxy, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(real, args);
                    } catch (InvocationTargetException ite) {
                        // Rethrow the target's own exception rather than the reflection wrapper,
                        // so callers see the same failure they would without the proxy.
                        Throwable cause = ite.getCause();
                        throw cause != null ? cause : ite;
                    }
                    // Matched by method name, and only when the result is a future; any other
                    // return shape passes through untouched.
                    if ("stackTrace".equals(method.getName()) && result instanceof CompletableFuture<?> raw) {
                        @SuppressWarnings("unchecked")
                        CompletableFuture<StackTraceResponse> typed = (CompletableFuture<StackTraceResponse>) raw;
                        // Filtering runs when the response arrives. A failed future stays failed,
                        // because thenApply does not run on exceptional completion.
                        return typed.thenApply(AussomDAPClient::filterFrames);
                    }
                    return result;
                });
    }

    /**
     * Removes frames without source info from a {@code stackTrace} response.
     * Returns the same response object when nothing was filtered so callers
     * downstream see identity preservation on the common path.
     */
    static StackTraceResponse filterFrames(StackTraceResponse response) {
        if (response == null) {
            return null;
        }
        StackFrame[] frames = response.getStackFrames();
        // Empty or missing frame arrays are returned as-is; there is nothing to drop.
        if (frames == null || frames.length == 0) {
            return response;
        }
        StackFrame[] filtered = Arrays.stream(frames)
                .filter(AussomDAPClient::hasRenderableSource)
                .toArray(StackFrame[]::new);
        // Same length means no frame was dropped, so the original object is returned unchanged.
        if (filtered.length == frames.length) {
            return response;
        }
        int dropped = frames.length - filtered.length;
        LOG.info("Aussom DAP: dropped " + dropped + " source-less stack frame(s) from stackTrace response.");
        // The response is changed in place, not copied.
        response.setStackFrames(filtered);
        // totalFrames is rewritten only when the adapter sent one; an absent value stays absent.
        // Example: 5 frames of 20 in all, with 2 source-less, gives 3 frames and totalFrames 18.
        if (response.getTotalFrames() != null) {
            response.setTotalFrames(response.getTotalFrames() - dropped);
        }
        return response;
    }

    private static boolean hasRenderableSource(StackFrame frame) {
        if (frame == null) {
            return false;
        }
        Source source = frame.getSource();
        if (source == null) {
            return false;
        }
        // A frame counts as renderable if either its name or its path is non-blank; a Source with
        // both blank is dropped like a missing one.
        return isNotBlank(source.getName()) || isNotBlank(source.getPath());
    }

    private static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }
}
