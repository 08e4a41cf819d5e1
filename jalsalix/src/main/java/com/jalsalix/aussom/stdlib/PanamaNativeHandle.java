package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * Extern backing object for NativeHandle. It is an opaque typed address with an optional ownership
 * tag such as "owned" or "borrowed", and a nullable flag.
 */
public class PanamaNativeHandle {
    private MemorySegment segment;
    private String typeName;
    private String ownership;
    private boolean nullable;

    /**
     * Wraps a segment in a NativeHandle wrapper.
     *
     * @param env         - Aussom environment.
     * @param segment     - Native segment.
     * @param typeName    - Type name.
     * @return NativeHandle.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, String typeName) throws aussomException {
        // The short form defaults to no ownership and nullable set to true.
        return wrap(env, segment, typeName, null, true);
    }

    /**
     * Wraps a segment in a NativeHandle wrapper with ownership info.
     *
     * @param env         - Aussom environment.
     * @param segment     - Native segment.
     * @param typeName    - Type name.
     * @param ownership   - Ownership string.
     * @param nullable    - If the handle may be null.
     * @return NativeHandle.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, String typeName, String ownership, boolean nullable)
            throws aussomException {
        AussomObject ret = env.getEngine().instantiateObject("NativeHandle");
        PanamaNativeHandle extern = (PanamaNativeHandle) ret.getExternObject();
        // A null segment is normalised to NULL and a missing type name to "pointer". The getters
        // therefore never return null for these two fields.
        extern.segment = segment != null ? segment : MemorySegment.NULL;
        extern.typeName = typeName != null ? typeName : "pointer";
        extern.ownership = ownership;
        extern.nullable = nullable;
        return ret;
    }

    /**
     * Gets the segment.
     *
     * @return Native segment.
     */
    public MemorySegment getSegment() {
        return this.segment;
    }

    /**
     * Gets the type name.
     *
     * @return Type name string.
     */
    public String getTypeName() {
        return this.typeName;
    }

    /**
     * Gets the ownership string.
     *
     * @return Ownership string or null.
     */
    public String getOwnership() {
        return this.ownership;
    }

    /**
     * Gets the nullable flag.
     *
     * @return nullable flag.
     */
    public boolean isNullable() {
        return this.nullable;
    }

    /**
     * Checks if the handle is null.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType boolean.
     */
    public AussomType isNull(Environment env, ArrayList<AussomType> args) {
        // A handle counts as null when its address equals MemorySegment.NULL.
        return new AussomBool(this.segment == null || this.segment.equals(MemorySegment.NULL));
    }

    /**
     * Gets the type name.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string.
     */
    public AussomType typeName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.typeName);
    }

    /**
     * Gets the ownership string.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string.
     */
    public AussomType ownership(Environment env, ArrayList<AussomType> args) {
        if (this.ownership == null) {
            return new AussomNull();
        }
        return new AussomString(this.ownership);
    }

    /**
     * Gets the nullable flag.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType boolean.
     */
    public AussomType nullable(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.nullable);
    }

    /**
     * Checks if owned.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType boolean.
     */
    public AussomType isOwned(Environment env, ArrayList<AussomType> args) {
        // The ownership comparison is exact and case-sensitive. A null ownership makes both
        // isOwned and isBorrowed return false.
        return new AussomBool("owned".equals(this.ownership));
    }

    /**
     * Checks if borrowed.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType boolean.
     */
    public AussomType isBorrowed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool("borrowed".equals(this.ownership));
    }

    /**
     * Checks if another handle matches by address.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType boolean.
     */
    public AussomType equals(Environment env, ArrayList<AussomType> args) throws aussomException {
        // A missing or null argument is treated as comparing with a null pointer, so the result is
        // true only when this handle is null.
        if (args.isEmpty() || args.get(0) instanceof AussomNull) {
            return new AussomBool(this.segment == null || this.segment.equals(MemorySegment.NULL));
        }

        if (!(args.get(0) instanceof com.aussom.types.AussomObject)
                || !(((com.aussom.types.AussomObject) args.get(0)).getExternObject() instanceof PanamaNativeHandle)) {
            throw new aussomException("NativeHandle.equals(): Expected NativeHandle object.");
        }

        PanamaNativeHandle other = (PanamaNativeHandle) ((com.aussom.types.AussomObject) args.get(0)).getExternObject();
        MemorySegment thisSeg = this.segment == null ? MemorySegment.NULL : this.segment;
        MemorySegment otherSeg = other.segment == null ? MemorySegment.NULL : other.segment;
        // Only the addresses are compared, not sizes, typeName or ownership, so handles with
        // different type names at the same address compare equal.
        return new AussomBool(thisSeg.address() == otherSeg.address());
    }
}
