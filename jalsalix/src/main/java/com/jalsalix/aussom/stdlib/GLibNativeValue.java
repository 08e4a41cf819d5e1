package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * Owns a single GValue and the backing confined arena. Scripts call
 * close() to release the GValue and end the arena in one step; closing
 * a second time is a no-op.
 */
public class GLibNativeValue {
    /**
     * A confined arena allows access to the segment, and closing it, only from the thread that
     * created this wrapper.
     */
    private Arena arena;
    private MemorySegment segment;
    private String token;
    private boolean closed = false;

    /**
     * Allocate the arena, build the GValue, and return it wrapped in
     * an AussomObject of class NativeGValue.
     */
    public static AussomType wrap(Environment env, String token) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeGValue");
        GLibNativeValue wrapper = (GLibNativeValue)obj.getExternObject();
        // The GValue memory lives exactly as long as this arena. The same arena is passed on for
        // any allocations made for the value's contents.
        wrapper.arena = Arena.ofConfined();
        wrapper.segment = wrapper.arena.allocate(GLibSupport.gvalueLayout());
        wrapper.token = token;
        try {
            GLibSupport.initGValueExt(wrapper.segment, token, wrapper.arena, "glib.valueNew()");
        } catch (aussomException | RuntimeException e) {
            // The script never gets this wrapper, so its arena is closed here.
            wrapper.arena.close();
            throw e;
        }
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    public String getToken() {
        return token;
    }

    public boolean isClosed() {
        return closed;
    }

    public AussomType setValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        ensureOpen("NativeGValue.set()");
        GLibSupport.writeGValue(segment, token, args.get(0), arena, "NativeGValue.set()");
        return env.getClassInstance();
    }

    public AussomType getValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        ensureOpen("NativeGValue.get()");
        // With no argument, the value is read as a GObject* wrapper.
        String wrapType = PanamaSupport.optionalStringArg(args, 0, "GObject*", "NativeGValue.get()");
        return GLibSupport.readGValue(env, segment, token, wrapType, "NativeGValue.get()");
    }

    public AussomType token(Environment env, ArrayList<AussomType> args) {
        return new AussomString(token);    
    }

    public AussomType handle(Environment env, ArrayList<AussomType> args) throws aussomException {
        ensureOpen("NativeGValue.handle()");
        return PanamaNativeHandle.wrap(env, segment, "GValue*");    
    }

    /**
     * The GValue is unset before the arena closes, because the segment cannot be accessed once the
     * arena is closed. Failures are swallowed so close never throws, and a second call does
     * nothing.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        if (!closed) {
            try { GLibSupport.unsetGValueExt(segment, "NativeGValue.close()"); } catch (Throwable ignore) {}
            try { if (arena != null) arena.close(); } catch (Throwable ignore) {}
            // The flag is set even if unset or arena close failed, so later calls are rejected by
            // ensureOpen.
            closed = true;
        }

        return env.getClassInstance();    
    }

    /**
     * Script-facing counterpart of isClosed().
     */
    public AussomType isClosedFn(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(closed);    
    }

    /**
     * Reject further operations once the wrapper has been closed.
     */
    private void ensureOpen(String prefix) throws aussomException {
        if (closed) {
            throw new aussomException(prefix + ": GValue has been closed.");
        }
    }
}
