package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Extern backing object for NativeField. It describes one struct member by name, type and optional
 * ownership tag, or a bitfield slot within a scalar storage type.
 */
public class PanamaNativeField {
    private String name;
    private PanamaSupport.TypeSpec typeSpec;
    private String ownership;
    // Bitfield width (0 = regular field). When > 0, this is a bitfield view
    // and typeSpec is the backing storage type.
    private int bitWidth = 0;

    /**
     * Creates a new field wrapper.
     *
     * @param env      - Aussom environment.
     * @param name     - Field name.
     * @param typeSpec - Type spec.
     * @return AussomObject field wrapper.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrap(Environment env, String name, PanamaSupport.TypeSpec typeSpec) throws aussomException {
        // Delegates with a null ownership, so ownership() reports AussomNull for fields built this
        // way.
        return wrap(env, name, typeSpec, null);
    }

    /**
     * Creates a new field wrapper with ownership metadata.
     *
     * @param env       - Aussom environment.
     * @param name      - Field name.
     * @param typeSpec  - Type spec.
     * @param ownership - Ownership string.
     * @return AussomObject field wrapper.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrap(Environment env, String name, PanamaSupport.TypeSpec typeSpec, String ownership)
            throws aussomException {
        AussomObject ret = env.getEngine().instantiateObject("NativeField");
        PanamaNativeField extern = (PanamaNativeField) ret.getExternObject();
        extern.name = name;
        extern.typeSpec = typeSpec;
        extern.ownership = ownership;
        return ret;
    }

    /**
     * Creates a new bitfield wrapper. The type spec is the backing storage type
     * (must be a scalar). The bit width must fit within the backing type.
     *
     * @param env       - Aussom environment.
     * @param name      - Field name.
     * @param typeSpec  - Backing storage type spec.
     * @param bitWidth  - Bit width.
     * @return AussomObject field wrapper.
     * @throws aussomException If the backing type is not a scalar or width is out of range.
     */
    public static AussomType wrapBitfield(Environment env, String name, PanamaSupport.TypeSpec typeSpec, int bitWidth)
            throws aussomException {
        if (typeSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("panama.bitfield(): Bitfield backing type must be a scalar.");
        }
        // The storage width comes from the layout size. For example, a 4-byte int gives 32 bits,
        // so widths 1 to 32 are accepted.
        long storageBits = typeSpec.layout.byteSize() * 8L;
        // A width of 0 is rejected because bitWidth 0 is the marker for a regular field.
        if (bitWidth < 1 || bitWidth > storageBits) {
            throw new aussomException("panama.bitfield(): Bit width " + bitWidth
                + " is out of range for backing type '" + typeSpec.displayName
                + "' (1 to " + storageBits + ").");
        }
        AussomObject ret = env.getEngine().instantiateObject("NativeField");
        PanamaNativeField extern = (PanamaNativeField) ret.getExternObject();
        extern.name = name;
        extern.typeSpec = typeSpec;
        // Ownership is never set on a bitfield, so it stays null.
        extern.bitWidth = bitWidth;
        return ret;
    }

    /**
     * Returns true when this field represents a bitfield slot.
     *
     * @return boolean.
     */
    public boolean isBitfield() {
        return this.bitWidth > 0;
    }

    /**
     * Returns the bitfield width or 0 for a regular field.
     *
     * @return int bit width.
     */
    public int getBitWidth() {
        return this.bitWidth;
    }

    /**
     * Gets the field name.
     *
     * @return Name string.
     */
    public String getFieldName() {
        return this.name;
    }

    /**
     * Gets the field type.
     *
     * @return Type spec.
     */
    public PanamaSupport.TypeSpec getTypeSpec() {
        return this.typeSpec;
    }

    /**
     * Gets the ownership string.
     *
     * @return Ownership string.
     */
    public String getOwnership() {
        return this.ownership;
    }

    /**
     * Returns the field name.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string.
     */
    public AussomType name(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.name);
    }

    /**
     * Returns the field type name.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string.
     */
    public AussomType typeName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.typeSpec.displayName);
    }

    /**
     * Returns the ownership string or null.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string or null.
     */
    public AussomType ownership(Environment env, ArrayList<AussomType> args) {
        if (this.ownership == null) {
            return new AussomNull();
        }
        return new AussomString(this.ownership);
    }
}
