package com.jalsalix.aussom.stdlib;

import com.aussom.ast.aussomException;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * GLib calls made through Panama. For now only the GError members that NativeGErrorOut uses
 * (and through it PanamaSupport); the rest of GLib comes with the "Native access from scripts"
 * issue 5.
 */
final class GLibSupport {
    private static MethodHandle clearError = null;

    private GLibSupport() { }

    /** A copy of the fields of a GError{GQuark domain; gint code; gchar *message}. */
    static final class ErrorSnapshot {
        MemorySegment segment;
        long domain;
        long code;
        String message;
    }

    private static MemorySegment errorPointer(GLibNativeGErrorOut out) {
        return out.getSlotSegment().get(ValueLayout.ADDRESS, 0);
    }

    /** True when the slot holds a GError*. */
    static boolean hasError(GLibNativeGErrorOut out) {
        return errorPointer(out).address() != 0;
    }

    /** Reads the GError the slot points to. */
    static ErrorSnapshot snapshotError(GLibNativeGErrorOut out, String p) throws aussomException {
        if (!hasError(out)) throw new aussomException(p + ": No GError is set.");
        MemorySegment err = errorPointer(out).reinterpret(8 + ValueLayout.ADDRESS.byteSize());
        ErrorSnapshot s = new ErrorSnapshot();
        s.segment = err;
        s.domain = Integer.toUnsignedLong(err.get(ValueLayout.JAVA_INT, 0));
        s.code = err.get(ValueLayout.JAVA_INT, 4);
        MemorySegment msg = err.get(ValueLayout.ADDRESS, 8);
        s.message = msg.address() == 0 ? null : msg.reinterpret(Long.MAX_VALUE).getString(0);
        return s;
    }

    /** Frees the GError and sets the slot to NULL, as g_clear_error does. */
    static void clear(GLibNativeGErrorOut out, String p) throws aussomException {
        if (!hasError(out)) return;
        try {
            synchronized (GLibSupport.class) {
                if (clearError == null) {
                    MemorySegment fn = null;
                    for (String lib : AussomPanama.expandLibraryCandidates("glib-2.0")) {
                        try {
                            fn = SymbolLookup.libraryLookup(lib, Arena.global()).find("g_clear_error").orElse(null);
                        } catch (IllegalArgumentException e) {
                            // Try the next name.
                        }
                        if (fn != null) break;
                    }
                    if (fn == null) throw new aussomException(p + ": The glib library was not found.");
                    clearError = Linker.nativeLinker().downcallHandle(fn, FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
                }
            }
            clearError.invokeExact(out.getSlotSegment());
        } catch (aussomException e) {
            throw e;
        } catch (Throwable t) {
            throw new aussomException(p + ": " + t.getMessage(), t);
        }
    }
}
