/*
 * Builds C-style struct, packed-struct and union layouts from NativeField definitions and keeps a
 * FieldInfo for each field. A FieldInfo records the name, type, layout, byte offset and ownership,
 * plus bit position and width for bitfields. For structs, fields are placed in order: padding is
 * inserted to each natural alignment, or none when packed; adjacent bitfields are grouped into
 * shared storage units; and the tail is padded to the largest alignment. Unions place each member
 * at offset 0 and reject bitfields. NativeStruct uses the resulting name map to read and write
 * fields.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemoryLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Panama Native Struct Layout.
 */
public class PanamaNativeStructLayout {
    private MemoryLayout layout;
    /**
     * Both collections hold the same FieldInfo objects. The LinkedHashMap keeps declaration order
     * for fieldNames, and for a repeated name the later field replaces the earlier one in the map
     * while the list keeps both.
     */
    private ArrayList<PanamaSupport.FieldInfo> fieldInfos = new ArrayList<>();
    private LinkedHashMap<String, PanamaSupport.FieldInfo> fieldByName = new LinkedHashMap<>();
    private boolean unionLayout;

    /**
     * Builds a plain, unpacked struct.
     */
    public static AussomType wrap(Environment env, List<PanamaNativeField> fields) throws aussomException {
        return wrap(env, fields, false, false);
    }

    public static AussomType wrap(Environment env, List<PanamaNativeField> fields, boolean unionLayout) throws aussomException {
        return wrap(env, fields, unionLayout, false);
    }

    /**
     * Both checks run before the engine instantiates anything, so invalid input creates no script
     * object.
     */
    public static AussomType wrap(Environment env, List<PanamaNativeField> fields, boolean unionLayout, boolean packed) throws aussomException {
        if (fields.isEmpty()) {
            throw new aussomException(layoutPrefix(unionLayout, packed) + ": Layouts must contain at least one field.");
        }
        if (unionLayout && packed) {
            throw new aussomException("panama.packedStructLayout(): Packed unions are not supported.");
        }

        AussomObject obj = env.getEngine().instantiateObject("NativeStructLayout");
        PanamaNativeStructLayout wrapper = (PanamaNativeStructLayout) obj.getExternObject();
        wrapper.unionLayout = unionLayout;

        if (unionLayout) {
            ArrayList<MemoryLayout> members = new ArrayList<>();
            for (PanamaNativeField field : fields) {
                if (field.isBitfield()) {
                    throw new aussomException("panama.unionLayout(): Bitfields in unions are not supported.");
                }
                // Each member is named so the group-element paths below can locate it.
                members.add(field.getTypeSpec().layout.withName(field.getFieldName()));
            }

            MemoryLayout unionL = MemoryLayout.unionLayout(members.toArray(new MemoryLayout[0]));
            wrapper.layout = unionL;
            for (PanamaNativeField field : fields) {
                MemoryLayout namedLayout = unionL.select(MemoryLayout.PathElement.groupElement(field.getFieldName()));
                // Always 0 for a union member, but it is read from the layout rather than assumed.
                long offset = unionL.byteOffset(MemoryLayout.PathElement.groupElement(field.getFieldName()));
                PanamaSupport.FieldInfo fieldInfo = new PanamaSupport.FieldInfo(
                    field.getFieldName(),
                    field.getTypeSpec(),
                    namedLayout,
                    offset,
                    field.getOwnership()
                );
                wrapper.fieldInfos.add(fieldInfo);
                wrapper.fieldByName.put(field.getFieldName(), fieldInfo);
            }

            return obj;
        }

        ArrayList<MemoryLayout> emitted = new ArrayList<>();
        ArrayList<PanamaSupport.FieldInfo> infos = new ArrayList<>();
        long byteOffset = 0;
        int i = 0;
        while (i < fields.size()) {
            PanamaNativeField f = fields.get(i);

            // Example with uint32 backing: fields a:3, b:5 and c:30 give a and b one 4-byte unit
            // at bits 0 and 3. Since 8+30 exceeds 32, c starts a new unit at the next offset, bit
            // 0. A following bitfield with a different backing size also starts a new unit even
            // when bits remain.
            if (f.isBitfield()) {
                // Group consecutive same-backing-size bitfields into a shared storage unit.
                PanamaSupport.TypeSpec backing = f.getTypeSpec();
                long storageBytes = backing.layout.byteSize();
                long storageBits = storageBytes * 8L;
                int bitsUsed = 0;
                ArrayList<PanamaNativeField> group = new ArrayList<>();
                while (i < fields.size()) {
                    PanamaNativeField gf = fields.get(i);
                    if (!gf.isBitfield()) {
                        break;
                    }
                    if (gf.getTypeSpec().layout.byteSize() != storageBytes) {
                        break;
                    }
                    if (bitsUsed + gf.getBitWidth() > storageBits) {
                        break;
                    }
                    group.add(gf);
                    bitsUsed += gf.getBitWidth();
                    i++;
                }
                // This happens only when the first field's width exceeds its own storage bits.
                // Because i would not advance in that case, the outer loop would never end without
                // this throw.
                if (group.isEmpty()) {
                    throw new aussomException(layoutPrefix(false, packed) + ": Internal bitfield packing error.");
                }

                long align = packed ? 1L : backing.layout.byteAlignment();
                long alignedOffset = alignTo(byteOffset, align);
                if (alignedOffset > byteOffset) {
                    emitted.add(MemoryLayout.paddingLayout(alignedOffset - byteOffset));
                    byteOffset = alignedOffset;
                }
                // The storage unit is emitted without a name, so bitfield names exist only in the
                // FieldInfos and not in the MemoryLayout.
                MemoryLayout storage = backing.layout;
                if (packed) {
                    storage = storage.withByteAlignment(1L);
                }
                emitted.add(storage);

                int bitCursor = 0;
                for (PanamaNativeField gf : group) {
                    // Every field in the group shares the unit's byte offset, and bitCursor counts
                    // bits upward from 0 in declaration order.
                    PanamaSupport.FieldInfo info = new PanamaSupport.FieldInfo(
                        gf.getFieldName(),
                        gf.getTypeSpec(),
                        gf.getTypeSpec().layout,
                        byteOffset,
                        gf.getOwnership(),
                        bitCursor,
                        gf.getBitWidth()
                    );
                    infos.add(info);
                    bitCursor += gf.getBitWidth();
                }
                // Advances by the whole unit even when some of its bits are unused.
                byteOffset += storageBytes;
            } else {
                // Example: an int8 followed by an int32, unpacked, puts the int8 at 0 and rounds
                // offset 1 up to 4. That gives 3 padding bytes and leaves byteOffset at 8. When
                // packed, the int32 sits at 1 and byteOffset ends at 5.
                MemoryLayout layout = f.getTypeSpec().layout;
                long align = packed ? 1L : layout.byteAlignment();
                long alignedOffset = alignTo(byteOffset, align);
                if (alignedOffset > byteOffset) {
                    emitted.add(MemoryLayout.paddingLayout(alignedOffset - byteOffset));
                    byteOffset = alignedOffset;
                }
                if (packed) {
                    // structLayout rejects a member whose offset is not a multiple of its
                    // alignment, so packed members are lowered to alignment 1.
                    layout = layout.withByteAlignment(1L);
                }
                emitted.add(layout.withName(f.getFieldName()));
                // The FieldInfo keeps the alignment-adjusted but unnamed layout.
                PanamaSupport.FieldInfo info = new PanamaSupport.FieldInfo(
                    f.getFieldName(),
                    f.getTypeSpec(),
                    layout,
                    byteOffset,
                    f.getOwnership()
                );
                infos.add(info);
                byteOffset += layout.byteSize();
                i++;
            }
        }

        // Tail padding makes arrays of the struct keep each element aligned. For example, int32
        // then int8 reaches 5 and is padded to 8, while a packed struct stays at 5. Padding
        // layouts have alignment 1, so they never raise maxAlign.
        if (!packed) {
            long maxAlign = 1L;
            for (MemoryLayout m : emitted) {
                maxAlign = Math.max(maxAlign, m.byteAlignment());
            }
            long finalAligned = alignTo(byteOffset, maxAlign);
            if (finalAligned > byteOffset) {
                emitted.add(MemoryLayout.paddingLayout(finalAligned - byteOffset));
            }
        }

        MemoryLayout structL = MemoryLayout.structLayout(emitted.toArray(new MemoryLayout[0]));
        wrapper.layout = structL;
        for (PanamaSupport.FieldInfo info : infos) {
            wrapper.fieldInfos.add(info);
            wrapper.fieldByName.put(info.name, info);
        }

        return obj;
    }

    /**
     * Rounds up to the next multiple; for example, offset 5 with alignment 4 leaves remainder 1
     * and returns 8. An alignment of 1 or less returns the offset unchanged.
     */
    private static long alignTo(long offset, long alignment) {
        if (alignment <= 1) {
            return offset;
        }

        long rem = offset % alignment;
        return rem == 0 ? offset : (offset + (alignment - rem));
    }

    /**
     * Chooses the error-message prefix naming the script function that built the layout, with
     * union taking precedence over packed.
     */
    private static String layoutPrefix(boolean unionLayout, boolean packed) {
        if (unionLayout) {
            return "panama.unionLayout()";
        }
        if (packed) {
            return "panama.packedStructLayout()";
        }
        return "panama.structLayout()";
    }

    /**
     * Copies the field list and map into new containers, while sharing the MemoryLayout and
     * FieldInfo objects.
     */
    public static AussomType wrapExisting(Environment env, PanamaNativeStructLayout existing) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeStructLayout");
        PanamaNativeStructLayout wrapper = (PanamaNativeStructLayout) obj.getExternObject();
        wrapper.layout = existing.layout;
        wrapper.fieldInfos = new ArrayList<>(existing.fieldInfos);
        wrapper.fieldByName = new LinkedHashMap<>(existing.fieldByName);
        wrapper.unionLayout = existing.unionLayout;
        return obj;
    }

    public MemoryLayout getLayout() {
        return layout;
    }

    public boolean isUnionLayout() {
        return unionLayout;
    }

    public PanamaSupport.FieldInfo getFieldInfo(String name) {
        return fieldByName.get(name);
    }

    public AussomType size(Environment env, ArrayList<AussomType> args) {
        // Includes any inner and tail padding added during building.
        return new AussomInt(layout.byteSize());
    }

    public AussomType alignment(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(layout.byteAlignment());
    }

    public AussomType fieldOffset(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString) args.get(0)).getValue();
        PanamaSupport.FieldInfo fieldInfo = fieldByName.get(name);
        if (fieldInfo == null) {
            throw new aussomException("NativeStructLayout.fieldOffset(): Field '" + name + "' not found.");
        }

        // For a bitfield, this is the byte offset of its storage unit, not its bit position.
        return new AussomInt(fieldInfo.offset);
    }

    public AussomType fieldNames(Environment env, ArrayList<AussomType> args) {
        // Names come back in declaration order, and a repeated name appears only once.
        return PanamaSupport.stringList(new ArrayList<>(fieldByName.keySet()));
    }

    public AussomType isUnion(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(unionLayout);
    }
}
