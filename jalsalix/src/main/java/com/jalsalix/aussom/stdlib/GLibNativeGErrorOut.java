package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;

/**
 * GError* out-param slot. Passed to a native call that writes its
 * failure detail as a GError** through this slot. After the call,
 * hasError() checks for failure and getError() snapshots the
 * domain/code/message into a {@link GLibNativeGError}.
 */
public class GLibNativeGErrorOut {
    /**
     * Points at a single pointer-sized slot that native code fills with a GError*. NULL means no
     * error.
     */
    private MemorySegment slotSegment;
    private PanamaNativeArena ownerArena;

    /**
     * Internal factory that builds a NativeGErrorOut object.
     */
    public static AussomType wrap(Environment env, MemorySegment slotSegment, PanamaNativeArena ownerArena) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeGErrorOut");
        GLibNativeGErrorOut wrapper = (GLibNativeGErrorOut) obj.getExternObject();
        wrapper.slotSegment = slotSegment;
        wrapper.ownerArena = ownerArena;
        return obj;
    }

    /**
     * Returns the underlying address segment so callers can read the
     * pointee Java-side without constructing a NativeBuffer.
     */
    MemorySegment getSlotSegment() {
        return slotSegment;
    }

    public AussomType buffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The buffer view is exactly one pointer wide, matching the slot.
        return PanamaNativeBuffer.wrap(env, slotSegment, ValueLayout.ADDRESS.byteSize(), ownerArena, false);    
    }

    public AussomType hasError(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(GLibSupport.hasError(this));
    }

    public AussomType getError(Environment env, ArrayList<AussomType> args) throws aussomException {
        var snapshot = GLibSupport.snapshotError(this, "NativeGErrorOut.getError()");
        return GLibNativeGError.wrap(env, snapshot.segment, snapshot.domain, snapshot.code, snapshot.message);    
    }

    public AussomType clear(Environment env, ArrayList<AussomType> args) throws aussomException {
        // GLibSupport.clear frees the GError and NULLs the slot, so hasError / getError return the
        // empty state.
        GLibSupport.clear(this, "NativeGErrorOut.clear()");
        // Returns the script instance so calls can be chained.
        return env.getClassInstance();    
    }
}
