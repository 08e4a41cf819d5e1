package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;

import java.lang.foreign.Arena;

/**
 * Panama Scratch Arena. Per-thread toggle for per-call arena allocation.
 */
public final class PanamaScratchArena {
    private PanamaScratchArena() {
    }

    /**
     * The flag is per thread, so enabling it on one thread has no effect on calls made from
     * another.
     */
    private static final ThreadLocal<Boolean> ENABLED =
        ThreadLocal.withInitial(() -> false);

    /**
     * Set whether per-call arena allocation is enabled on this thread.
     *
     * @param enabled True to enable per-call arena allocation.
     * @return Previous value (so callers can restore on cleanup).
     */
    public static boolean setEnabled(boolean enabled) {
        // The old value is returned so nested users can put it back when they finish.
        boolean prior = ENABLED.get();
        ENABLED.set(enabled);
        return prior;
    }

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    /**
     * Create a fresh confined arena wrapped as a NativeArena.
     *
     * @param env The Aussom environment running the call.
     * @return The wrapped NativeArena.
     * @throws aussomException If wrapping fails.
     */
    public static PanamaNativeArena perCallArena(Environment env) throws aussomException {
        // A confined arena may only be used and closed by the thread that created it, so per-call
        // memory must not leave this thread.
        AussomObject obj = (AussomObject) PanamaNativeArena.wrap(env, Arena.ofConfined(), true);
        return (PanamaNativeArena) obj.getExternObject();
    }
}
