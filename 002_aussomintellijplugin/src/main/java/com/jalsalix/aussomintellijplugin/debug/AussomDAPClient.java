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
 * DAP client whose server handle is wrapped so stackTrace replies lose frames the IDE cannot show;
 * every other request passes through unchanged.
 */
final class AussomDAPClient extends DAPClient {

    private static final Logger LOG = Logger.getInstance(AussomDAPClient.class);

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
        IDebugProtocolServer real = super.getDebugProtocolServer();
        if (real == null) {
            return null;
        }
        // Fast path without locking; the field is volatile so a proxy published by another thread
        // is seen fully built.
        IDebugProtocolServer cached = wrapped;
        if (cached != null) {
            return cached;
        }
        // Double-checked so only one proxy is ever built and every caller gets the same instance.
        synchronized (this) {
            if (wrapped == null) {
                wrapped = wrap(real);
            }
            return wrapped;
        }
    }

    // Proxies the server so stackTrace responses can be filtered before they reach the IDE.
    private static IDebugProtocolServer wrap(IDebugProtocolServer real) {
        return (IDebugProtocolServer) Proxy.newProxyInstance(
                IDebugProtocolServer.class.getClassLoader(),
                new Class<?>[]{IDebugProtocolServer.class},
                (p, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(real, args);
                    } catch (InvocationTargetException ite) {
                        // Unwraps reflective failures so callers see the server's own exception
                        // rather than InvocationTargetException.
                        throw ite.getCause() == null ? ite : ite.getCause();
                    }
                    if ("stackTrace".equals(method.getName())
                            && result instanceof CompletableFuture<?>) {
                        @SuppressWarnings("unchecked")
                        CompletableFuture<StackTraceResponse> f =
                                (CompletableFuture<StackTraceResponse>) result;
                        // Filtering runs when the future completes, so the caller's thread is
                        // never blocked.
                        return f.thenApply(AussomDAPClient::filterFrames);
                    }
                    return result;
                });
    }

    /**
     * Drops frames without a usable source and mutates the response in place; null or empty
     * responses come back untouched.
     */
    static StackTraceResponse filterFrames(StackTraceResponse resp) {
        if (resp == null) {
            return null;
        }
        StackFrame[] frames = resp.getStackFrames();
        if (frames == null || frames.length == 0) {
            return resp;
        }
        StackFrame[] kept = Arrays.stream(frames)
                .filter(AussomDAPClient::hasRenderableSource)
                .toArray(StackFrame[]::new);
        // Nothing removed, so the response is returned without logging or touching totalFrames.
        if (kept.length == frames.length) {
            return resp;
        }
        int dropped = frames.length - kept.length;
        LOG.info("Aussom DAP: dropped " + dropped + " source-less stack frame(s) from stackTrace response.");
        resp.setStackFrames(kept);
        // totalFrames is rewritten only when the adapter sent one, e.g. 5 frames with 2 dropped
        // reports 3.
        if (resp.getTotalFrames() != null) {
            resp.setTotalFrames(kept.length);
        }
        return resp;
    }

    private static boolean hasRenderableSource(StackFrame frame) {
        if (frame == null) {
            return false;
        }
        Source src = frame.getSource();
        if (src == null) {
            return false;
        }
        // A source counts when either its name or its path has non-whitespace text.
        return isNotBlank(src.getName()) || isNotBlank(src.getPath());
    }

    private static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }
}
