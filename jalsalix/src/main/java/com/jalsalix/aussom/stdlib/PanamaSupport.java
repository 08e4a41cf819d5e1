/*
 * Converts between Aussom script values and Panama foreign-memory values for native calls, struct
 * fields and callbacks. Type specs are parsed from string tokens or Panama type objects into a
 * TypeSpec that pairs a kind with a MemoryLayout. For scalars it also keeps a ScalarKind, which
 * records the signedness that the shared Java carrier cannot. Field writes and callback returns
 * pass scalars through convertScalarArg, so range checks and narrowing are the same everywhere,
 * and every read widens unsigned carriers back to non-negative longs. Pointer-like values are
 * unwrapped from native wrapper objects to their MemorySegment, while strings and Buffers are
 * copied into a caller-supplied arena. Bitfields are read and written by masking inside their
 * whole storage unit.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLang;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class PanamaSupport {
    private PanamaSupport() {
    }

    /**
     * Describes one native type as a kind plus layout. VOID has a null layout, pointers may name a
     * pointee spec, struct and union specs carry their record layout, and scalars may carry an
     * explicit ScalarKind.
     */
    static final class TypeSpec {
        enum Kind {
            VOID,
            SCALAR,
            CSTRING,
            POINTER,
            STRUCT,
            UNION
        }

        final Kind kind;
        final String displayName;
        /**
         * Null only for VOID; pointer and cstring specs use an address layout, and records use the
         * record's group layout.
         */
        final MemoryLayout layout;
        /**
         * Pointee spec for pointers built from a PanamaPointerType, which may itself be null; null
         * for every other kind.
         */
        final TypeSpec targetType;
        /**
         * Set only for STRUCT and UNION specs, and used to wrap field and callback values as
         * NativeStruct views.
         */
        final PanamaNativeStructLayout structLayout;
        /**
         * Overrides the kind derived from the layout carrier, because unsigned and signed types
         * share carriers: "uint" and "int" both carry int, and only this field tells them apart.
         */
        final ScalarKind scalarKind;

        boolean isCompositeRecord() {
            return this.kind == Kind.STRUCT || this.kind == Kind.UNION;
        }

        /**
         * Leaves scalarKind null, so ScalarKind.forSpec falls back to the layout's carrier type.
         */
        TypeSpec(Kind kind,
                 String displayName,
                 MemoryLayout layout,
                 TypeSpec targetType,
                 PanamaNativeStructLayout structLayout) {
            this(kind, displayName, layout, targetType, structLayout, null);
        }

        TypeSpec(Kind kind,
                 String displayName,
                 MemoryLayout layout,
                 TypeSpec targetType,
                 PanamaNativeStructLayout structLayout,
                 ScalarKind scalarKind) {
            this.kind = kind;
            this.displayName = displayName;
            this.layout = layout;
            this.targetType = targetType;
            this.structLayout = structLayout;
            this.scalarKind = scalarKind;
        }
    }

    /**
     * One field of a record layout. The offset is in bytes from the record start, and a bitWidth
     * of zero marks an ordinary, non-bitfield field.
     */
    static final class FieldInfo {
        final String name;
        final TypeSpec typeSpec;
        final MemoryLayout layout;
        final long offset;
        /**
         * When non-null, a pointer field read from memory is wrapped as a handle that carries this
         * ownership string.
         */
        final String ownership;
        /**
         * Bit position of the field inside the storage unit read at offset, counted from the least
         * significant bit; used only when bitWidth is positive.
         */
        final int bitOffset;
        final int bitWidth;

        FieldInfo(String name, TypeSpec typeSpec, MemoryLayout layout, long offset) {
            this(name, typeSpec, layout, offset, null);
        }

        FieldInfo(String name, TypeSpec typeSpec, MemoryLayout layout, long offset, String ownership) {
            this(name, typeSpec, layout, offset, ownership, 0, 0);
        }

        FieldInfo(String name,
                  TypeSpec typeSpec,
                  MemoryLayout layout,
                  long offset,
                  String ownership,
                  int bitOffset,
                  int bitWidth) {
            this.name = name;
            this.typeSpec = typeSpec;
            this.layout = layout;
            this.offset = offset;
            this.ownership = ownership;
            this.bitOffset = bitOffset;
            this.bitWidth = bitWidth;
        }

        boolean isBitfield() {
            return this.bitWidth > 0;
        }
    }

    /**
     * Chooses how a scalar is converted. The unsigned kinds share carriers with their signed
     * counterparts but are range-checked on write and zero-extended on read.
     */
    enum ScalarKind {
        BOOL,
        BYTE,
        SHORT,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        UBYTE,
        USHORT,
        UINT,
        ULONG;

        /**
         * Maps a Java primitive carrier to its signed kind. Any other carrier, such as char or an
         * address carrier, gives null, which callers report as unsupported.
         */
        static ScalarKind forCarrier(Class<?> carrier) {
            if (carrier == boolean.class) {
                return BOOL;
            }
            if (carrier == byte.class) {
                return BYTE;
            }
            if (carrier == short.class) {
                return SHORT;
            }
            if (carrier == int.class) {
                return INT;
            }
            if (carrier == long.class) {
                return LONG;
            }
            if (carrier == float.class) {
                return FLOAT;
            }
            if (carrier == double.class) {
                return DOUBLE;
            }
            return null;
        }

        /**
         * Gives null for a null spec, a non-scalar spec, or a non-value layout. Otherwise the
         * explicit scalarKind wins over the carrier-derived one.
         */
        static ScalarKind forSpec(TypeSpec spec) {
            if (spec == null || spec.kind != TypeSpec.Kind.SCALAR || !(spec.layout instanceof ValueLayout)) {
                return null;
            }
            if (spec.scalarKind != null) {
                return spec.scalarKind;
            }
            return forCarrier(((ValueLayout) spec.layout).carrier());
        }

        boolean isUnsigned() {
            return this == UBYTE || this == USHORT || this == UINT || this == ULONG;
        }
    }

    /**
     * String tokens go to parseStringType, while objects are dispatched on their extern object.
     * Every error message starts with prefix so the caller's API name appears in it. Function
     * types are rejected outright, and callback types become a plain pointer named "callback".
     */
    static TypeSpec parseTypeSpec(Linker linker, AussomType at, String prefix) throws aussomException {
        if (at instanceof AussomString) {
            String token = ((AussomString) at).getValue();
            return parseStringType(linker, token, prefix);
        }
        if (!(at instanceof AussomObject)) {
            throw new aussomException(prefix + ": Invalid type spec. Expected string or Panama type object.");
        }
        AussomObject ao = (AussomObject) at;
        Object ext = ao.getExternObject();
        if (ext instanceof PanamaPointerType) {
            PanamaPointerType ptr = (PanamaPointerType) ext;
            // A pointer with no target type keeps the plain ADDRESS layout.
            MemoryLayout targetLayout = ptr.getTargetType() != null ? ptr.getTargetType().layout : null;
            AddressLayout addressLayout = ValueLayout.ADDRESS;
            if (targetLayout != null) {
                // With a target layout attached, addresses read through this layout come back
                // sized to the target rather than as zero-length segments.
                addressLayout = addressLayout.withTargetLayout(targetLayout);
            }
            return new TypeSpec(TypeSpec.Kind.POINTER, ptr.getDisplayName(), addressLayout, ptr.getTargetType(), null);
        }
        if (ext instanceof PanamaNativeStructLayout) {
            PanamaNativeStructLayout layout = (PanamaNativeStructLayout) ext;
            // The same layout object gives either kind, so union-ness is taken from the layout
            // itself.
            TypeSpec.Kind kind = layout.isUnionLayout() ? TypeSpec.Kind.UNION : TypeSpec.Kind.STRUCT;
            String displayName = layout.isUnionLayout() ? "union" : "struct";
            return new TypeSpec(kind, displayName, layout.getLayout(), null, layout);
        }
        if (ext instanceof PanamaFunctionType) {
            throw new aussomException(prefix + ": Function type objects cannot be used as a field or argument type.");
        }
        if (ext instanceof PanamaCallbackType) {
            return new TypeSpec(TypeSpec.Kind.POINTER, "callback", ValueLayout.ADDRESS, null, null);
        }
        throw new aussomException(prefix + ": Unsupported Panama type object.");
    }

    /**
     * "void", "cstring" and "pointer" are fixed forms. Any other token must resolve to a scalar
     * layout or it is rejected as unsupported.
     */
    private static TypeSpec parseStringType(Linker linker, String token, String prefix) throws aussomException {
        if ("void".equals(token)) {
            return new TypeSpec(TypeSpec.Kind.VOID, token, null, null, null);
        }
        if ("cstring".equals(token)) {
            return new TypeSpec(TypeSpec.Kind.CSTRING, token, ValueLayout.ADDRESS, null, null);
        }
        if ("pointer".equals(token)) {
            return new TypeSpec(TypeSpec.Kind.POINTER, token, ValueLayout.ADDRESS, null, null);
        }
        MemoryLayout layout = resolveScalarLayout(linker, token);
        if (layout == null) {
            throw new aussomException(prefix + ": Unsupported native type token '" + token + "'.");
        }
        // The kind comes from the token rather than the layout, so "uint32" keeps UINT even though
        // its layout carries a signed int.
        ScalarKind scalarKind = scalarKindForToken(token, layout);
        return new TypeSpec(TypeSpec.Kind.SCALAR, token, layout, null, null, scalarKind);
    }

    /**
     * Picks the conversion kind for a token whose layout is already resolved. Size-dependent
     * tokens consult layout.byteSize(), so "size_t" with an 8-byte layout gives ULONG.
     */
    private static ScalarKind scalarKindForToken(String token, MemoryLayout layout) {
        switch (token) {
            case "bool":
                return ScalarKind.BOOL;
            case "byte":
            case "int8":
            case "cchar":
            case "char":
                return ScalarKind.BYTE;
            case "ubyte":
            case "uint8":
            case "uchar":
                return ScalarKind.UBYTE;
            case "short":
            case "int16":
                return ScalarKind.SHORT;
            case "ushort":
            case "uint16":
                return ScalarKind.USHORT;
            case "int":
            case "int32":
                return ScalarKind.INT;
            case "uint":
            case "uint32":
                return ScalarKind.UINT;
            // A 4-byte layout (a 32-bit C long or pointer) is read and written as an int.
            case "long":
            case "int64":
            case "isize":
            case "intptr":
            case "ssize_t":
                return layout.byteSize() == 4 ? ScalarKind.INT : ScalarKind.LONG;
            case "ulong":
            case "uint64":
            case "usize":
            case "uintptr":
            case "size_t":
                return layout.byteSize() == 4 ? ScalarKind.UINT : ScalarKind.ULONG;
            case "float":
                return ScalarKind.FLOAT;
            case "double":
                return ScalarKind.DOUBLE;
            case "wchar":
            case "wchar_t": {
                // wchar_t is treated as unsigned at both common widths, so a 4-byte layout gives
                // UINT and accepts values up to 4294967295.
                long size = layout.byteSize();
                if (size == 2) {
                    return ScalarKind.USHORT;
                }
                if (size == 4) {
                    return ScalarKind.UINT;
                }
                // Any other width falls back to the carrier, which gives a signed kind.
                return ScalarKind.forCarrier(((ValueLayout) layout).carrier());
            }
            default:
                // Unlisted tokens that still resolved to a layout take the signed kind of their
                // carrier.
                return ScalarKind.forCarrier(((ValueLayout) layout).carrier());
        }
    }

    /**
     * Prefers the linker's canonical C layouts so widths match the platform ABI, and falls back to
     * fixed Java layouts only where a default is given. Returns null for unknown tokens and for
     * the size and pointer-width tokens when none of their candidate keys exist; parseStringType
     * then rejects the token.
     */
    private static MemoryLayout resolveScalarLayout(Linker linker, String token) {
        Map<String, MemoryLayout> canonicalLayouts = linker.canonicalLayouts();
        // "bool" is supported only when the linker has a canonical "bool" layout. Otherwise no
        // later branch matches, so the method returns null.
        if ("bool".equals(token) && canonicalLayouts.containsKey("bool")) {
            return canonicalLayouts.get("bool");
        }
        if ("cchar".equals(token) || "char".equals(token)) {
            MemoryLayout l = firstCanonical(canonicalLayouts, "char", "signed char");
            return l != null ? l : ValueLayout.JAVA_BYTE;
        }
        if ("uchar".equals(token)) {
            // The layout is only a width; UBYTE from scalarKindForToken supplies the unsigned
            // reading even when "char" is used.
            MemoryLayout l = firstCanonical(canonicalLayouts, "unsigned char", "char");
            return l != null ? l : ValueLayout.JAVA_BYTE;
        }
        if ("wchar".equals(token) || "wchar_t".equals(token)) {
            MemoryLayout l = firstCanonical(canonicalLayouts, "wchar_t");
            // A 2-byte wchar_t has a char carrier; the short layout of the same size fits its USHORT kind.
            if (l instanceof ValueLayout.OfChar) {
                return ValueLayout.JAVA_SHORT;
            }
            return l != null ? l : ValueLayout.JAVA_INT;
        }
        // 8-bit tokens always use JAVA_BYTE, whatever the canonical map holds.
        if ("byte".equals(token) || "int8".equals(token) || "ubyte".equals(token) || "uint8".equals(token)) {
            return ValueLayout.JAVA_BYTE;
        }
        // Signed and unsigned tokens share one layout here, and the ScalarKind decides range
        // checks and widening.
        if ("short".equals(token) || "int16".equals(token) || "ushort".equals(token) || "uint16".equals(token)) {
            return canonicalLayouts.getOrDefault("short", ValueLayout.JAVA_SHORT);
        }
        if ("int".equals(token) || "int32".equals(token) || "uint".equals(token) || "uint32".equals(token)) {
            return canonicalLayouts.getOrDefault("int", ValueLayout.JAVA_INT);
        }
        // "long" is the platform C long and takes whatever width that canonical layout has; the
        // int64 and uint64 tokens are always 8 bytes.
        if ("long".equals(token) || "ulong".equals(token)) {
            return canonicalLayouts.getOrDefault("long", ValueLayout.JAVA_LONG);
        }
        if ("int64".equals(token) || "uint64".equals(token)) {
            return canonicalLayouts.getOrDefault("long long", ValueLayout.JAVA_LONG);
        }
        if ("float".equals(token)) {
            return canonicalLayouts.getOrDefault("float", ValueLayout.JAVA_FLOAT);
        }
        if ("double".equals(token)) {
            return canonicalLayouts.getOrDefault("double", ValueLayout.JAVA_DOUBLE);
        }
        if ("size_t".equals(token) || "usize".equals(token)) {
            // The first key found wins. On a linker without "size_t" but with "unsigned long",
            // that width is used.
            return firstCanonical(canonicalLayouts, "size_t", "unsigned long", "unsigned long long", "long", "long long", "int", "unsigned int");
        }
        if ("ssize_t".equals(token) || "isize".equals(token)) {
            return firstCanonical(canonicalLayouts, "ssize_t", "size_t", "long", "long long", "int");
        }
        if ("uintptr".equals(token)) {
            return firstCanonical(canonicalLayouts, "uintptr_t", "size_t", "unsigned long", "unsigned long long", "long", "long long", "int", "unsigned int");
        }
        if ("intptr".equals(token)) {
            return firstCanonical(canonicalLayouts, "intptr_t", "size_t", "long", "long long", "int");
        }
        return null;
    }

    /**
     * Returns the layout for the first key present, in argument order, or null if none are
     * present.
     */
    private static MemoryLayout firstCanonical(Map<String, MemoryLayout> canonicalLayouts, String... keys) {
        for (String key : keys) {
            if (canonicalLayouts.containsKey(key)) {
                return canonicalLayouts.get(key);
            }
        }
        return null;
    }

    /**
     * Turns a script value into the boxed Java carrier for the spec's kind. BYTE, SHORT and INT
     * narrow by plain cast with no range check, so 300 as a byte becomes 44. The unsigned kinds
     * range-check first and then store the bit pattern in the signed carrier. ULONG passes the
     * 64-bit value through unchanged, so a negative int keeps its two's-complement bits.
     */
    static Object convertScalarArg(TypeSpec spec, AussomType value, String prefix) throws aussomException {
        ScalarKind kind = ScalarKind.forSpec(spec);
        if (kind == null) {
            throw new aussomException(prefix + ": Unsupported scalar carrier for '" + spec.displayName + "'.");
        }
        if (kind == ScalarKind.BOOL) {
            if (!(value instanceof AussomBool)) {
                throw new aussomException(prefix + ": Expected bool argument for type '" + spec.displayName + "'.");
            }
            return ((AussomBool) value).getValue();
        }
        // The BOOL case has already returned, so from here on only numbers are accepted.
        if (!(value instanceof AussomInt) && !(value instanceof AussomDouble)) {
            throw new aussomException(prefix + ": Expected numeric argument for type '" + spec.displayName + "'.");
        }
        // Only FLOAT and DOUBLE accept either numeric type; the integer kinds take an int.
        if (value instanceof AussomDouble && kind != ScalarKind.FLOAT && kind != ScalarKind.DOUBLE) {
            throw new aussomException(prefix + ": Expected int argument for type '" + spec.displayName + "'.");
        }
        // Every integer kind reaching this switch holds an AussomInt, so the AussomInt casts below
        // cannot fail.
        switch (kind) {
            case BYTE:
                return (byte) ((AussomInt) value).getValue();
            case SHORT:
                return (short) ((AussomInt) value).getValue();
            case INT:
                return (int) ((AussomInt) value).getValue();
            case LONG:
                return ((AussomInt) value).getValue();
            case FLOAT: {
                // An int argument is first widened to double; converting to float can then lose
                // precision for large values or many decimal places.
                double raw = value instanceof AussomDouble ? ((AussomDouble) value).getValue() : (double) ((AussomInt) value).getValue();
                return (float) raw;
            }
            case DOUBLE:
                return value instanceof AussomDouble ? ((AussomDouble) value).getValue() : (double) ((AussomInt) value).getValue();
            case UBYTE: {
                long raw = ((AussomInt) value).getValue();
                if (raw < 0 || raw > 0xFF) {
                    throw new aussomException(prefix + ": Value " + raw + " out of range for ubyte (0 to 255).");
                }
                // In range, the value keeps its bits in a signed byte: 200 becomes -56, and 255
                // becomes -1, which writes 0xFF.
                return (byte) (raw & 0xFF);
            }
            case USHORT: {
                long raw = ((AussomInt) value).getValue();
                if (raw < 0 || raw > 0xFFFF) {
                    throw new aussomException(prefix + ": Value " + raw + " out of range for ushort (0 to 65535).");
                }
                return (short) (raw & 0xFFFF);
            }
            case UINT: {
                long raw = ((AussomInt) value).getValue();
                if (raw < 0 || raw > 0xFFFFFFFFL) {
                    throw new aussomException(prefix + ": Value " + raw + " out of range for uint (0 to 4294967295).");
                }
                // 4294967295 becomes the int -1, which has all 32 bits set.
                return (int) (raw & 0xFFFFFFFFL);
            }
            case ULONG:
                return ((AussomInt) value).getValue();
            default:
                throw new aussomException(prefix + ": Unsupported scalar carrier for '" + spec.displayName + "'.");
        }
    }

    /**
     * Validates and converts through convertScalarArg, then writes with the ValueLayout subtype
     * that matches the kind. spec.layout must be that subtype, or the cast fails with
     * ClassCastException.
     */
    static void writeScalarValue(TypeSpec spec, MemorySegment segment, long offset, AussomType value, String prefix) throws aussomException {
        ScalarKind kind = ScalarKind.forSpec(spec);
        if (kind == null) {
            throw new aussomException(prefix + ": Unsupported scalar carrier for '" + spec.displayName + "'.");
        }
        // The boxed type returned matches the case below; for example, UBYTE yields a Byte, so the
        // (Byte) cast holds.
        Object scalarVal = convertScalarArg(spec, value, prefix);
        switch (kind) {
            case BOOL:
                segment.set((ValueLayout.OfBoolean) spec.layout, offset, (Boolean) scalarVal);
                return;
            case BYTE:
            case UBYTE:
                segment.set((ValueLayout.OfByte) spec.layout, offset, (Byte) scalarVal);
                return;
            case SHORT:
            case USHORT:
                segment.set((ValueLayout.OfShort) spec.layout, offset, (Short) scalarVal);
                return;
            case INT:
            case UINT:
                segment.set((ValueLayout.OfInt) spec.layout, offset, (Integer) scalarVal);
                return;
            case LONG:
            case ULONG:
                segment.set((ValueLayout.OfLong) spec.layout, offset, (Long) scalarVal);
                return;
            case FLOAT:
                segment.set((ValueLayout.OfFloat) spec.layout, offset, (Float) scalarVal);
                return;
            case DOUBLE:
                segment.set((ValueLayout.OfDouble) spec.layout, offset, (Double) scalarVal);
                return;
            default:
                throw new aussomException(prefix + ": Unsupported scalar carrier for '" + spec.displayName + "'.");
        }
    }

    /**
     * Converts a boxed carrier returned by native code into a script value, and a null result
     * becomes AussomNull. Unsigned kinds are zero-extended, so a UBYTE carrier of -1 gives 255.
     * ULONG is not widened, so values above Long.MAX_VALUE come back negative, and FLOAT is
     * widened to a double.
     */
    static AussomType fromScalarCarrierObject(ScalarKind kind, Object result) throws aussomException {
        if (result == null) {
            return new AussomNull();
        }
        switch (kind) {
            case BOOL:
                return new AussomBool((Boolean) result);
            case BYTE:
                return new AussomInt((Byte) result);
            case SHORT:
                return new AussomInt((Short) result);
            case INT:
                return new AussomInt((Integer) result);
            case LONG:
                return new AussomInt((Long) result);
            case FLOAT:
                return new AussomDouble((Float) result);
            case DOUBLE:
                return new AussomDouble((Double) result);
            case UBYTE:
                return new AussomInt(((Byte) result) & 0xFFL);
            case USHORT:
                return new AussomInt(((Short) result) & 0xFFFFL);
            case UINT:
                return new AussomInt(((Integer) result) & 0xFFFFFFFFL);
            case ULONG:
                return new AussomInt((Long) result);
            default:
                throw new aussomException("Unsupported scalar carrier for result conversion.");
        }
    }

    /**
     * Reads a scalar from memory with the same widening rules as fromScalarCarrierObject. layout
     * must be the ValueLayout subtype for the kind, or the cast throws.
     */
    static AussomType readScalarAt(ScalarKind kind, MemoryLayout layout, MemorySegment segment, long offset) throws aussomException {
        switch (kind) {
            case BOOL:
                return new AussomBool(segment.get((ValueLayout.OfBoolean) layout, offset));
            case BYTE:
                return new AussomInt(segment.get((ValueLayout.OfByte) layout, offset));
            case SHORT:
                return new AussomInt(segment.get((ValueLayout.OfShort) layout, offset));
            case INT:
                return new AussomInt(segment.get((ValueLayout.OfInt) layout, offset));
            case LONG:
                return new AussomInt(segment.get((ValueLayout.OfLong) layout, offset));
            case FLOAT:
                return new AussomDouble(segment.get((ValueLayout.OfFloat) layout, offset));
            case DOUBLE:
                return new AussomDouble(segment.get((ValueLayout.OfDouble) layout, offset));
            case UBYTE:
                return new AussomInt(segment.get((ValueLayout.OfByte) layout, offset) & 0xFFL);
            case USHORT:
                return new AussomInt(segment.get((ValueLayout.OfShort) layout, offset) & 0xFFFFL);
            case UINT:
                return new AussomInt(segment.get((ValueLayout.OfInt) layout, offset) & 0xFFFFFFFFL);
            case ULONG:
                return new AussomInt(segment.get((ValueLayout.OfLong) layout, offset));
            default:
                throw new aussomException("Unsupported scalar carrier for memory read.");
        }
    }

    /**
     * Resolves a pointer or cstring argument to an address. Null becomes the NULL address, and a
     * string for a cstring is copied as a NUL-terminated string into tempArena, so it lives until
     * that arena closes. A Buffer is copied into tempArena, so native writes do not reach the
     * Buffer. Native wrapper objects hand over their own segment, so native code works on that
     * memory directly.
     */
    static MemorySegment convertPointerArg(TypeSpec spec, AussomType value, PanamaNativeArena tempArena, String prefix) throws aussomException {
        if (value instanceof AussomNull) {
            return MemorySegment.NULL;
        }
        if (spec.kind == TypeSpec.Kind.CSTRING && value instanceof AussomString) {
            // The string is allocated in the arena rather than per call, so the pointer stays
            // valid as long as the arena is open.
            return tempArena.getArena().allocateFrom(((AussomString) value).getValue());
        }
        if (value instanceof AussomObject) {
            Object ext = ((AussomObject) value).getExternObject();
            if (ext instanceof ABuffer) {
                if (tempArena == null) {
                    throw new aussomException(prefix + ": Cannot copy a Buffer without an owning arena.");
                }
                byte[] bytes = ((ABuffer) ext).getBuffer();
                MemorySegment segment = tempArena.getArena().allocate(bytes.length);
                segment.copyFrom(MemorySegment.ofArray(bytes));
                return segment;
            }
            if (ext instanceof PanamaNativeBuffer) {
                return ((PanamaNativeBuffer) ext).getSegment();
            }
            if (ext instanceof PanamaNativeStruct) {
                return ((PanamaNativeStruct) ext).getSegment();
            }
            if (ext instanceof PanamaNativeHandle) {
                return ((PanamaNativeHandle) ext).getSegment();
            }
            if (ext instanceof PanamaNativeOut) {
                return ((PanamaNativeOut) ext).getSegment();
            }
            // A GError out-parameter passes the address of its slot, so native code can store an
            // error pointer there.
            if (ext instanceof GLibNativeGErrorOut) {
                return ((GLibNativeGErrorOut) ext).getSlotSegment();
            }
            if (ext instanceof PanamaNativeCallback) {
                return ((PanamaNativeCallback) ext).getSegment(prefix);
            }
        }
        // Reached when a value is none of the accepted forms; a cstring spec gets its own message
        // because it also accepts strings.
        if (spec.kind == TypeSpec.Kind.CSTRING) {
            throw new aussomException(prefix + ": Expected string or NativeBuffer for cstring argument.");
        }
        throw new aussomException(prefix + ": Expected NativeBuffer, NativeStruct, NativeHandle, NativeOut, NativeGErrorOut, NativeCallback, or null for pointer argument.");
    }

    /**
     * Adds a kind lookup with a prefixed error in front of fromScalarCarrierObject, for return
     * values.
     */
    static AussomType fromScalarResult(TypeSpec spec, Object result, String prefix) throws aussomException {
        ScalarKind kind = ScalarKind.forSpec(spec);
        if (kind == null) {
            throw new aussomException(prefix + ": Unsupported scalar return type.");
        }
        return fromScalarCarrierObject(kind, result);
    }

    /**
     * Reads one field into a script value. Bitfields are checked first because they also have a
     * scalar backing spec, and the plain scalar branch would read the whole unit. baseOffset
     * locates the record within segment, and the field offset is added to it. Access to a closed
     * arena or an out-of-bounds offset is reported as an aussomException.
     */
    static AussomType toAussomFieldValue(Environment env,
                                         FieldInfo fieldInfo,
                                         MemorySegment segment,
                                         long baseOffset) throws aussomException {
        try {
            long offset = baseOffset + fieldInfo.offset;
            if (fieldInfo.isBitfield()) {
                return readBitfield(fieldInfo, segment, offset);
            }
            if (fieldInfo.typeSpec.kind == TypeSpec.Kind.SCALAR) {
                ScalarKind kind = ScalarKind.forSpec(fieldInfo.typeSpec);
                if (kind == null) {
                    throw new aussomException("NativeStruct.get(): Unsupported scalar field carrier.");
                }
                // Uses the field's own layout, which holds the field's position data, rather than
                // the spec's layout.
                return readScalarAt(kind, fieldInfo.layout, segment, offset);
            }
            if (fieldInfo.typeSpec.isCompositeRecord()) {
                // Nested struct and union fields are returned as a slice that views the parent's
                // memory, so writes through the result change the parent.
                MemorySegment slice = segment.asSlice(offset, fieldInfo.layout.byteSize());
                return PanamaNativeStruct.wrap(env, fieldInfo.typeSpec.structLayout, slice, null, false);
            }
            // Every other kind, POINTER and CSTRING, is read as an address stored at the field
            // offset.
            MemorySegment pointerSeg = segment.get(ValueLayout.ADDRESS, offset);
            if (fieldInfo.typeSpec.kind == TypeSpec.Kind.CSTRING) {
                return new AussomString(readCString(pointerSeg));
            }
            // A field with a declared ownership gets a handle carrying that ownership, while other
            // pointers get a plain handle named by the type.
            if (fieldInfo.ownership != null) {
                return PanamaNativeHandle.wrap(env, pointerSeg, fieldInfo.typeSpec.displayName, fieldInfo.ownership, true);
            }
            return PanamaNativeHandle.wrap(env, pointerSeg, fieldInfo.typeSpec.displayName);
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            throw new aussomException("NativeStruct.get(): " + e.getMessage());
        }
    }

    /**
     * Writes a script value into one field, choosing bitfield, scalar, record or pointer handling
     * in the same order as the read path. ownerArena owns any memory allocated for string or
     * Buffer values, so that memory lasts as long as the arena rather than the call.
     */
    static void writeField(FieldInfo fieldInfo, MemorySegment segment, long baseOffset, AussomType value, PanamaNativeArena ownerArena) throws aussomException {
        try {
            long offset = baseOffset + fieldInfo.offset;
            if (fieldInfo.isBitfield()) {
                writeBitfield(fieldInfo, segment, offset, value);
                return;
            }
            if (fieldInfo.typeSpec.kind == TypeSpec.Kind.SCALAR) {
                writeScalarValue(fieldInfo.typeSpec, segment, offset, value, "NativeStruct.set()");
                return;
            }
            if (fieldInfo.typeSpec.isCompositeRecord()) {
                if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeStruct) {
                    PanamaNativeStruct nestedStruct = (PanamaNativeStruct) ((AussomObject) value).getExternObject();
                    // The nested record is copied by value: exactly the field's byte size is taken
                    // from the start of the source struct. A smaller source makes asSlice throw
                    // IndexOutOfBoundsException, which the catch below reports.
                    segment.asSlice(offset, fieldInfo.layout.byteSize()).copyFrom(nestedStruct.getSegment().asSlice(0, fieldInfo.layout.byteSize()));
                    return;
                }
                throw new aussomException("NativeStruct.set(): Struct field '" + fieldInfo.name + "' expects a NativeStruct value.");
            }
            MemorySegment pointerValue;
            // An assigned string is copied into the owner arena so the stored pointer stays valid
            // after this call returns.
            if (fieldInfo.typeSpec.kind == TypeSpec.Kind.CSTRING && value instanceof AussomString) {
                if (ownerArena == null) {
                    throw new aussomException("NativeStruct.set(): Cannot assign string field '" + fieldInfo.name + "' without an owning arena.");
                }
                pointerValue = ownerArena.getArena().allocateFrom(((AussomString) value).getValue());
            } else {
                // Other values, including null and native wrappers, resolve as pointer arguments;
                // a Buffer is copied into ownerArena.
                pointerValue = convertPointerArg(fieldInfo.typeSpec, value, ownerArena, "NativeStruct.set()");
            }
            segment.set(ValueLayout.ADDRESS, offset, pointerValue);
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            throw new aussomException("NativeStruct.set(): " + e.getMessage());
        }
    }

    /**
     * Extracts the field by shifting the storage unit right by bitOffset and masking to bitWidth,
     * then sign-extends signed kinds. For example, with offset 3, width 4 and unit byte 0x58, the
     * shifted value 11 is 0b1011; its top bit is set, so a signed kind gives 11 - 16 = -5.
     */
    static AussomType readBitfield(FieldInfo fieldInfo, MemorySegment segment, long byteOffset) throws aussomException {
        ScalarKind kind = ScalarKind.forSpec(fieldInfo.typeSpec);
        if (kind == null) {
            throw new aussomException("NativeStruct.get(): Unsupported bitfield backing type.");
        }
        long raw = readStorageUnitBits(kind, fieldInfo.typeSpec.layout, segment, byteOffset);
        // Java uses only the low six bits of a shift count, so 1L << 64 equals 1 and would give a
        // zero mask. Width 64 is therefore special-cased to all ones.
        long mask = (fieldInfo.bitWidth == 64) ? -1L : ((1L << fieldInfo.bitWidth) - 1);
        long extracted = (raw >>> fieldInfo.bitOffset) & mask;
        // Unsigned backing kinds return the masked bits as they are, with no sign extension.
        if (kind.isUnsigned() || kind == ScalarKind.BOOL) {
            return new AussomInt(extracted);
        }
        long signBit = 1L << (fieldInfo.bitWidth - 1);
        if ((extracted & signBit) != 0 && fieldInfo.bitWidth < 64) {
            // Setting every bit above the mask turns the field's two's-complement value into a
            // negative long.
            extracted |= ~mask;
        }
        return new AussomInt(extracted);
    }

    /**
     * Read-modify-write on the whole storage unit, so other bitfields sharing the unit keep their
     * bits. The incoming value is truncated to bitWidth with no range check: with width 3 and
     * offset 2, the value 9 (0b1001) stores 1, placed as 0b100 within the cleared 0b11100 region.
     */
    static void writeBitfield(FieldInfo fieldInfo, MemorySegment segment, long byteOffset, AussomType value) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException("NativeStruct.set(): Bitfield value must be an int.");
        }
        ScalarKind kind = ScalarKind.forSpec(fieldInfo.typeSpec);
        if (kind == null) {
            throw new aussomException("NativeStruct.set(): Unsupported bitfield backing type.");
        }
        long incoming = ((AussomInt) value).getValue();
        long mask = (fieldInfo.bitWidth == 64) ? -1L : ((1L << fieldInfo.bitWidth) - 1);
        long fieldBits = (incoming & mask) << fieldInfo.bitOffset;
        long clearMask = ~(mask << fieldInfo.bitOffset);
        long raw = readStorageUnitBits(kind, fieldInfo.typeSpec.layout, segment, byteOffset);
        raw = (raw & clearMask) | fieldBits;
        writeStorageUnitBits(kind, fieldInfo.typeSpec.layout, segment, byteOffset, raw);
    }

    /**
     * Zero-extends the unit to a long so that shifting with >>> never pulls in sign bits; a byte
     * 0x80 reads as 128, not -128. Only the integer kinds are supported, and any other kind
     * throws.
     */
    private static long readStorageUnitBits(ScalarKind kind, MemoryLayout layout, MemorySegment segment, long offset) throws aussomException {
        switch (kind) {
            case BYTE:
            case UBYTE:
                return segment.get((ValueLayout.OfByte) layout, offset) & 0xFFL;
            case SHORT:
            case USHORT:
                return segment.get((ValueLayout.OfShort) layout, offset) & 0xFFFFL;
            case INT:
            case UINT:
                return segment.get((ValueLayout.OfInt) layout, offset) & 0xFFFFFFFFL;
            case LONG:
            case ULONG:
                return segment.get((ValueLayout.OfLong) layout, offset);
            default:
                throw new aussomException("Unsupported bitfield storage unit type.");
        }
    }

    /**
     * Narrows by cast, dropping bits above the unit width; bits placed by writeBitfield always lie
     * inside the unit.
     */
    private static void writeStorageUnitBits(ScalarKind kind, MemoryLayout layout, MemorySegment segment, long offset, long bits) throws aussomException {
        switch (kind) {
            case BYTE:
            case UBYTE:
                segment.set((ValueLayout.OfByte) layout, offset, (byte) bits);
                return;
            case SHORT:
            case USHORT:
                segment.set((ValueLayout.OfShort) layout, offset, (short) bits);
                return;
            case INT:
            case UINT:
                segment.set((ValueLayout.OfInt) layout, offset, (int) bits);
                return;
            case LONG:
            case ULONG:
                segment.set((ValueLayout.OfLong) layout, offset, bits);
                return;
            default:
                throw new aussomException("Unsupported bitfield storage unit type.");
        }
    }

    /**
     * A null or NULL address gives an empty string, so a null char pointer cannot be told apart
     * from "". Addresses read from memory are zero-length, so the segment is widened to
     * Long.MAX_VALUE to let getString scan forward to the terminating NUL, decoding UTF-8. Any
     * failure is reported with the NativeBuffer.readString() prefix, whatever the caller.
     */
    static String readCString(MemorySegment segment) throws aussomException {
        if (segment == null || segment.equals(MemorySegment.NULL)) {
            return "";
        }
        try {
            return segment.reinterpret(Long.MAX_VALUE).getString(0);
        } catch (Throwable t) {
            throw new aussomException("NativeBuffer.readString(): Failed to read C string. " + t.getMessage());
        }
    }

    /**
     * Returns a new array holding the first size bytes; a size larger than the segment throws
     * IndexOutOfBoundsException.
     */
    static byte[] readBytes(MemorySegment segment, long size) {
        return segment.asSlice(0, size).toArray(ValueLayout.JAVA_BYTE);
    }

    /**
     * Creates a script Buffer through the environment's "Buffer" class with no constructor
     * arguments, then installs the given bytes as its content.
     */
    static AussomType bytesToBuffer(Environment env, byte[] bytes) throws aussomException {
        AussomObject ret = (AussomObject) env.getClassByName("Buffer").instantiate(env, false, new AussomList());
        ABuffer buffer = (ABuffer) ret.getExternObject();
        buffer.setBuffer(bytes);
        return ret;
    }

    /**
     * Returns the backing array of a script Buffer, or throws with the given prefix for any other
     * value.
     */
    static byte[] getBufferBytes(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof ABuffer) {
            return ((ABuffer) ((AussomObject) value).getExternObject()).getBuffer();
        }
        throw new aussomException(prefix + ": Expected Buffer object.");
    }

    /**
     * Unwraps a NativeBuffer wrapper, throwing with the caller's prefix for any other value.
     */
    static PanamaNativeBuffer expectNativeBuffer(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeBuffer) {
            return (PanamaNativeBuffer) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeBuffer object.");
    }

    /**
     * Unwraps a NativeArena wrapper, throwing with the caller's prefix for any other value.
     */
    static PanamaNativeArena expectArena(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeArena) {
            return (PanamaNativeArena) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeArena.");
    }

    /**
     * Unwraps a NativeStructLayout wrapper, throwing with the caller's prefix for any other value.
     */
    static PanamaNativeStructLayout expectStructLayout(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeStructLayout) {
            return (PanamaNativeStructLayout) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeStructLayout object.");
    }

    /**
     * Unwraps a NativeStruct wrapper, throwing with the caller's prefix for any other value.
     */
    static PanamaNativeStruct expectStruct(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeStruct) {
            return (PanamaNativeStruct) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeStruct object.");
    }

    /**
     * A missing argument (index at or past the list size) or an explicit null gives defaultVal;
     * any non-string value throws.
     */
    static String optionalStringArg(List<AussomType> args, int index, String defaultVal, String prefix) throws aussomException {
        if (args.size() <= index || args.get(index) instanceof AussomNull) {
            return defaultVal;
        }
        if (!(args.get(index) instanceof AussomString)) {
            throw new aussomException(prefix + ": Expected string argument.");
        }
        return ((AussomString) args.get(index)).getValue();
    }

    /**
     * Same rules as optionalStringArg, but for bool arguments.
     */
    static boolean optionalBoolArg(List<AussomType> args, int index, boolean defaultVal, String prefix) throws aussomException {
        if (args.size() <= index || args.get(index) instanceof AussomNull) {
            return defaultVal;
        }
        if (!(args.get(index) instanceof AussomBool)) {
            throw new aussomException(prefix + ": Expected bool argument.");
        }
        return ((AussomBool) args.get(index)).getValue();
    }

    /**
     * Wraps each Java string as an AussomString, keeping list order.
     */
    static AussomList stringList(List<String> values) {
        AussomList list = new AussomList();
        for (String value : values) {
            list.add(new AussomString(value));
        }
        return list;
    }

    /**
     * Describes a function type as a map with a "returnType" display name and an "argTypes" list
     * of display names.
     */
    static AussomMap signatureMap(PanamaFunctionType functionType) {
        return signatureMap(functionType.getReturnType(), functionType.getArgTypes());
    }

    /**
     * The argument names follow argTypes order, so the list lines up with call positions.
     */
    static AussomMap signatureMap(TypeSpec returnType, List<TypeSpec> argTypes) {
        AussomMap map = new AussomMap();
        map.put("returnType", new AussomString(returnType.displayName));
        AussomList args = new AussomList();
        for (TypeSpec spec : argTypes) {
            args.add(new AussomString(spec.displayName));
        }
        map.put("argTypes", args);
        return map;
    }

    /**
     * Checks only the extension of the name after the last '/' or '\'. "lib/x.dll" is true, while
     * "libfoo.so.6" is false because it ends in ".6", and a name without an extension is false.
     */
    static boolean looksLikePath(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        String basename = slash >= 0 ? value.substring(slash + 1) : value;
        return basename.endsWith(".so") || basename.endsWith(".dylib") || basename.endsWith(".dll");
    }

    /**
     * Resolves a shared library name or path against the active Aussom assembly {@code lib/} directory first,
     * then {@code cwd}/lib. Returns {@code null} if the path is absolute or no bundled copy is found.
     */
    static String resolveBundleLibraryPath(String candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return null;
        }
        try {
            // A malformed string makes Path.of throw, and it is treated the same as having no
            // bundled copy.
            if (Path.of(candidate).isAbsolute()) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        // Only the final name component is kept, so "sub/libx.so" is looked up as "libx.so" in
        // each directory.
        String fileName = new File(candidate).getName();
        if (fileName.isEmpty()) {
            return null;
        }
        List<String> dirs = new ArrayList<>();
        try {
            // The assembly path is joined to "lib" by plain string concatenation, and any failure
            // getting it just skips that directory.
            String assembly = AussomLang.getAssemblyPath();
            if (assembly != null) {
                dirs.add(assembly + "lib");
            }
        } catch (Throwable e) {
            // ignored
        }
        // A relative "lib" resolves against the process working directory, and it is always
        // searched after the assembly directory.
        dirs.add("lib");
        for (String d : dirs) {
            if (d == null || d.isEmpty()) {
                continue;
            }
            File f = new File(d, fileName);
            // The first regular file found wins. Its canonical path is returned, or its absolute
            // path if canonicalising fails.
            if (f.isFile()) {
                try {
                    return f.getCanonicalPath();
                } catch (IOException e) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Encodes as UTF-8 with one trailing zero byte: "hé" gives 3 bytes plus the terminator, 4 in
     * all. An embedded NUL is kept, so C would see a shorter string.
     */
    static byte[] encodeCString(String value) {
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[raw.length + 1];
        System.arraycopy(raw, 0, out, 0, raw.length);
        out[raw.length] = 0;
        return out;
    }

    /**
     * Requires an exact count match, and the message uses "argument" only when exactly one is
     * expected.
     */
    static void ensureArgCount(String prefix, PanamaFunctionType functionType, List<AussomType> values) throws aussomException {
        if (functionType.getArgTypes().size() != values.size()) {
            throw new aussomException(prefix + ": Function expected " + functionType.getArgTypes().size() + " argument" + (functionType.getArgTypes().size() == 1 ? "" : "s") + " but found " + values.size() + ".");
        }
    }

    /**
     * Applies the C default argument promotions for variadic arguments: byte, short, ubyte and
     * ushort become int, and float becomes double. Other kinds, including BOOL, are returned
     * unchanged. The promoted spec is named "int" or "double" and converts with no unsigned range
     * check, since INT narrows by plain cast.
     */
    static TypeSpec promoteVariadicType(TypeSpec spec) throws aussomException {
        if (spec.kind != TypeSpec.Kind.SCALAR) {
            return spec;
        }
        ScalarKind kind = ScalarKind.forSpec(spec);
        if (kind == null) {
            return spec;
        }
        // The int width is taken from the native linker's canonical layouts, falling back to
        // JAVA_INT.
        Linker linker = Linker.nativeLinker();
        if (kind == ScalarKind.BYTE || kind == ScalarKind.SHORT) {
            MemoryLayout intLayout = linker.canonicalLayouts().getOrDefault("int", ValueLayout.JAVA_INT);
            return new TypeSpec(TypeSpec.Kind.SCALAR, "int", intLayout, null, null, ScalarKind.INT);
        }
        if (kind == ScalarKind.UBYTE || kind == ScalarKind.USHORT) {
            MemoryLayout intLayout = linker.canonicalLayouts().getOrDefault("int", ValueLayout.JAVA_INT);
            return new TypeSpec(TypeSpec.Kind.SCALAR, "int", intLayout, null, null, ScalarKind.INT);
        }
        if (kind == ScalarKind.FLOAT) {
            return new TypeSpec(TypeSpec.Kind.SCALAR, "double", ValueLayout.JAVA_DOUBLE, null, null, ScalarKind.DOUBLE);
        }
        return spec;
    }

    /**
     * Gives the Java type used for a value in a callback signature: the layout carrier for
     * scalars, and MemorySegment for pointers, cstrings and records. VOID and any other kind
     * throw, so a void return must be handled before calling this.
     */
    static Class<?> carrierForType(TypeSpec spec) throws aussomException {
        if (spec.kind == TypeSpec.Kind.SCALAR) {
            return ((ValueLayout) spec.layout).carrier();
        }
        if (spec.kind == TypeSpec.Kind.POINTER || spec.kind == TypeSpec.Kind.CSTRING
            || spec.kind == TypeSpec.Kind.STRUCT || spec.kind == TypeSpec.Kind.UNION) {
            return MemorySegment.class;
        }
        throw new aussomException("Panama callback support does not yet support type '" + spec.displayName + "' in callback signatures.");
    }

    /**
     * Converts one raw argument received by a callback into a script value. A cstring is decoded
     * to text, and a pointer is wrapped as a handle. A record segment shorter than its layout is
     * reinterpreted to the full layout size, so that field reads through the struct view stay in
     * bounds.
     */
    static AussomType nativeArgToAussom(Environment env, TypeSpec spec, Object raw, String prefix) throws aussomException {
        if (spec.kind == TypeSpec.Kind.SCALAR) {
            return fromScalarResult(spec, raw, prefix);
        }
        if (spec.kind == TypeSpec.Kind.CSTRING) {
            return new AussomString(readCString((MemorySegment) raw));
        }
        if (spec.kind == TypeSpec.Kind.POINTER) {
            return PanamaNativeHandle.wrap(env, (MemorySegment) raw, spec.displayName);
        }
        if (spec.isCompositeRecord()) {
            MemorySegment seg = (MemorySegment) raw;
            long need = spec.layout.byteSize();
            if (seg.byteSize() < need) {
                seg = seg.reinterpret(need);
            }
            return PanamaNativeStruct.wrap(env, spec.structLayout, seg, null, false);
        }
        throw new aussomException(prefix + ": Unsupported callback argument type '" + spec.displayName + "'.");
    }

    /**
     * Converts a callback's script result into the Java carrier the native side expects. Cstring
     * returns do not accept script strings, only existing native memory, so no allocation tied to
     * this call is returned. Record returns are copied by value into memory from allocator: a
     * 24-byte struct for a 16-byte layout copies its first 16 bytes, while an 8-byte one is
     * rejected.
     */
    static Object callbackReturnCarrier(TypeSpec returnType, AussomType value, SegmentAllocator allocator, String prefix) throws aussomException {
        if (returnType.kind == TypeSpec.Kind.VOID) {
            return null;
        }
        if (returnType.kind == TypeSpec.Kind.SCALAR) {
            return scalarReturnObject(returnType, value, prefix);
        }
        if (returnType.kind == TypeSpec.Kind.POINTER) {
            if (value instanceof AussomNull) {
                return MemorySegment.NULL;
            }
            if (value instanceof AussomObject) {
                Object ext = ((AussomObject) value).getExternObject();
                if (ext instanceof PanamaNativeHandle) {
                    return ((PanamaNativeHandle) ext).getSegment();
                }
                if (ext instanceof PanamaNativeBuffer) {
                    return ((PanamaNativeBuffer) ext).getSegment();
                }
                if (ext instanceof PanamaNativeStruct) {
                    return ((PanamaNativeStruct) ext).getSegment();
                }
                if (ext instanceof PanamaNativeOut) {
                    return ((PanamaNativeOut) ext).getSegment();
                }
                if (ext instanceof PanamaNativeCallback) {
                    return ((PanamaNativeCallback) ext).getSegment(prefix);
                }
            }
            throw new aussomException(prefix + ": Pointer return must be a NativeHandle, NativeBuffer, NativeStruct, NativeOut, NativeCallback, or null.");
        }
        if (returnType.kind == TypeSpec.Kind.CSTRING) {
            if (value instanceof AussomNull) {
                return MemorySegment.NULL;
            }
            if (value instanceof AussomObject) {
                Object ext = ((AussomObject) value).getExternObject();
                if (ext instanceof PanamaNativeBuffer) {
                    return ((PanamaNativeBuffer) ext).getSegment();
                }
                if (ext instanceof PanamaNativeHandle) {
                    return ((PanamaNativeHandle) ext).getSegment();
                }
            }
            throw new aussomException(prefix + ": cstring return must be a NativeBuffer (null-terminated UTF-8), NativeHandle, or null. "
                + "Use panama.cstring(text, arena) to allocate a buffer with a lifetime you control.");
        }
        if (returnType.isCompositeRecord()) {
            if (allocator == null) {
                throw new aussomException(prefix + ": " + returnType.displayName + " return requires a SegmentAllocator from the upcall boundary.");
            }
            if (value instanceof AussomNull) {
                throw new aussomException(prefix + ": " + returnType.displayName + " return must not be null; allocate and return a NativeStruct.");
            }
            if (!(value instanceof AussomObject)) {
                throw new aussomException(prefix + ": " + returnType.displayName + " return must be a NativeStruct or NativeBuffer.");
            }
            Object ext = ((AussomObject) value).getExternObject();
            MemorySegment srcSeg;
            long srcSize;
            if (ext instanceof PanamaNativeStruct) {
                srcSeg = ((PanamaNativeStruct) ext).getSegment();
                srcSize = srcSeg.byteSize();
            } else if (ext instanceof PanamaNativeBuffer) {
                srcSeg = ((PanamaNativeBuffer) ext).getSegment();
                srcSize = ((PanamaNativeBuffer) ext).getSize();
            } else {
                throw new aussomException(prefix + ": " + returnType.displayName + " return must be a NativeStruct or NativeBuffer.");
            }
            long need = returnType.layout.byteSize();
            // A NativeBuffer that reports size 0 skips this check, and the asSlice bound on its
            // segment decides instead.
            if (srcSize > 0 && srcSize < need) {
                throw new aussomException(prefix + ": Returned value has " + srcSize + " bytes, need " + need
                    + " for the " + returnType.displayName + " return layout.");
            }
            MemorySegment dst = allocator.allocate(returnType.layout);
            dst.copyFrom(srcSeg.byteSize() == need ? srcSeg : srcSeg.asSlice(0, need));
            return dst;
        }
        throw new aussomException(prefix + ": Unsupported callback return type '" + returnType.displayName + "'.");
    }

    /**
     * Produces a zero-like carrier without consulting any script value: zero for scalars, NULL for
     * pointers and cstrings, and fresh allocator memory for records. VOID gives null, and so does
     * a record type when no allocator is given.
     */
    static Object callbackDefaultReturnCarrier(TypeSpec returnType, SegmentAllocator allocator) {
        if (returnType.kind == TypeSpec.Kind.SCALAR) {
            return defaultScalarReturnObject(returnType);
        }
        if (returnType.kind == TypeSpec.Kind.POINTER || returnType.kind == TypeSpec.Kind.CSTRING) {
            return MemorySegment.NULL;
        }
        if (returnType.isCompositeRecord() && allocator != null) {
            return allocator.allocate(returnType.layout);
        }
        return null;
    }

    /**
     * Accepts only scalar specs, then applies the same validation and narrowing as argument
     * conversion.
     */
    static Object scalarReturnObject(TypeSpec spec, AussomType value, String prefix) throws aussomException {
        if (spec.kind != TypeSpec.Kind.SCALAR) {
            throw new aussomException(prefix + ": Unsupported callback return type '" + spec.displayName + "'.");
        }
        return convertScalarArg(spec, value, prefix);
    }

    /**
     * Returns a zero boxed in the exact carrier type, for example (short) 0 for a short layout, so
     * the value matches the callback's declared return type. A non-scalar spec or an unlisted
     * carrier such as char gives null.
     */
    static Object defaultScalarReturnObject(TypeSpec spec) {
        if (spec.kind != TypeSpec.Kind.SCALAR) {
            return null;
        }
        Class<?> carrier = ((ValueLayout) spec.layout).carrier();
        if (carrier == boolean.class) {
            return false;
        }
        if (carrier == byte.class) {
            return (byte) 0;
        }
        if (carrier == short.class) {
            return (short) 0;
        }
        if (carrier == int.class) {
            return 0;
        }
        if (carrier == long.class) {
            return 0L;
        }
        if (carrier == float.class) {
            return 0.0f;
        }
        if (carrier == double.class) {
            return 0.0d;
        }
        return null;
    }
}
