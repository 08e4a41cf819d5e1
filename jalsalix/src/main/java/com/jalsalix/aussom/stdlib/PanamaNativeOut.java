/*
 * Represents a native out-parameter slot: a memory segment of a known size owned by a NativeArena,
 * plus the TypeSpec describing what native code writes into it. After a native call fills the
 * slot, scripts read it back through the accessor that matches its kind. get handles scalar slots,
 * getHandle, getString and getOwnedHandle handle pointer or C-string slots, and getStruct views a
 * pointed-to struct. Each pointer accessor dereferences an address stored at offset 0 of the slot,
 * and buffer exposes the slot's raw bytes.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;

/**
 * Panama Native Out.
 */
public class PanamaNativeOut {
    private MemorySegment segment;
    private long size;
    private PanamaNativeArena ownerArena;
    private PanamaSupport.TypeSpec valueType;

    /**
     * The engine instantiates the NativeOut object and its extern wrapper, and this method then
     * sets the fields. The getters below let other classes reach the segment, size and type when
     * passing the slot to native code.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, long size, PanamaNativeArena ownerArena, PanamaSupport.TypeSpec valueType) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeOut");
        PanamaNativeOut wrapper = (PanamaNativeOut) obj.getExternObject();
        wrapper.segment = segment;
        wrapper.size = size;
        wrapper.ownerArena = ownerArena;
        wrapper.valueType = valueType;
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    public long getSize() {
        return size;
    }

    public PanamaSupport.TypeSpec getValueType() {
        return valueType;
    }

    public AussomType buffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Wraps the slot's own segment and size with its owner arena, passing false as the final
        // flag.
        return PanamaNativeBuffer.wrap(env, segment, size, ownerArena, false);
    }

    /**
     * Only SCALAR slots are accepted here; pointer and C-string slots must use the pointer
     * accessors.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (valueType.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("NativeOut.get(): This out value is not configured for scalar reads.");
        }

        // Reuses the struct field reader by building a synthetic field named "value" at offset 0
        // that carries the slot's own type and layout. This makes a scalar slot decode exactly
        // like a one-field struct.
        return PanamaSupport.toAussomFieldValue(env, new PanamaSupport.FieldInfo("value", valueType, valueType.layout, 0), segment, 0);
    }

    public AussomType getHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both POINTER and CSTRING kinds are accepted, so a C-string slot can also be taken as an
        // opaque handle.
        if (valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
            valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING) {
            throw new aussomException("NativeOut.getHandle(): This out value is not configured for pointer reads.");
        }

        // The optional first argument overrides the handle's type name; without it, the slot
        // type's display name is used.
        String typeName = PanamaSupport.optionalStringArg(args, 0, valueType.displayName, "NativeOut.getHandle()");
        MemorySegment ptr = segment.get(ValueLayout.ADDRESS, 0);
        return PanamaNativeHandle.wrap(env, ptr, typeName);
    }

    /**
     * Accepts the same two kinds as getHandle, so a plain pointer slot can also be read as a
     * NUL-terminated string.
     */
    public AussomType getString(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING &&
            valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER) {
            throw new aussomException("NativeOut.getString(): This out value is not configured for pointer reads.");
        }

        MemorySegment ptr = segment.get(ValueLayout.ADDRESS, 0);
        return new AussomString(PanamaSupport.readCString(ptr));
    }

    /**
     * Works like getHandle but tags the handle as "owned" and records whether it may be null. The
     * optional second argument sets that flag and defaults to true.
     */
    public AussomType getOwnedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
            valueType.kind != PanamaSupport.TypeSpec.Kind.CSTRING) {
            throw new aussomException("NativeOut.getOwnedHandle(): This out value is not configured for pointer reads.");
        }

        String typeName = PanamaSupport.optionalStringArg(args, 0, valueType.displayName, "NativeOut.getOwnedHandle()");
        boolean nullable = PanamaSupport.optionalBoolArg(args, 1, true, "NativeOut.getOwnedHandle()");
        MemorySegment ptr = segment.get(ValueLayout.ADDRESS, 0);
        // The null check runs only when the caller passes false for nullable. In that case, a
        // stored NULL address fails here instead of producing a handle.
        if (!nullable && (ptr == null || ptr.equals(MemorySegment.NULL))) {
            throw new aussomException("NativeOut.getOwnedHandle(): Returned pointer for type '" + typeName + "' must not be null.");
        }

        return PanamaNativeHandle.wrap(env, ptr, typeName, "owned", nullable);
    }

    /**
     * Only POINTER slots qualify, unlike the other pointer accessors, which also accept CSTRING.
     * Arguments are a required NativeStructLayout and an optional owned flag that defaults to
     * false.
     */
    public AussomType getStruct(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (valueType.kind != PanamaSupport.TypeSpec.Kind.POINTER) {
            throw new aussomException("NativeOut.getStruct(): This out value is not configured for pointer reads.");
        }

        if (args.isEmpty() || !(args.get(0) instanceof AussomObject) ||
            !(((AussomObject) args.get(0)).getExternObject() instanceof PanamaNativeStructLayout)) {
            throw new aussomException("NativeOut.getStruct(): Expected NativeStructLayout as first argument.");
        }

        PanamaNativeStructLayout layout = (PanamaNativeStructLayout) ((AussomObject) args.get(0)).getExternObject();
        boolean owned = PanamaSupport.optionalBoolArg(args, 1, false, "NativeOut.getStruct()");
        MemorySegment ptr = segment.get(ValueLayout.ADDRESS, 0);
        // Unlike getOwnedHandle, a NULL address is always rejected here, because a struct view
        // needs real memory behind it.
        if (ptr == null || ptr.equals(MemorySegment.NULL)) {
            throw new aussomException("NativeOut.getStruct(): Pointer out slot is null.");
        }

        // An address read through ADDRESS has zero length, so it is resized to the layout's byte
        // size to make field reads land in bounds. For example, a layout of int32 followed by
        // int64 gives a 16-byte view.
        MemorySegment view = ptr.reinterpret(layout.getLayout().byteSize());
        // No NativeArena is attached to the returned struct; only the caller's owned flag is
        // passed through.
        return PanamaNativeStruct.wrap(env, layout, view, null, owned);
    }
}
