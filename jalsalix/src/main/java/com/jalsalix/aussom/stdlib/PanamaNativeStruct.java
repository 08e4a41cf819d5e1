/*
 * A script-visible view of a C struct or union in native memory, meaning a segment read through a
 * NativeStructLayout. set and get look up a field by name in the layout and delegate the encoding
 * to PanamaSupport at that field's offset, with the segment base taken as 0. The owner arena,
 * which may be null, is passed along on writes. buffer and layout expose the raw bytes and a fresh
 * wrapper for the layout.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * Panama Native Struct.
 */
public class PanamaNativeStruct {
    private PanamaNativeStructLayout layout;
    private MemorySegment segment;
    /**
     * Given to field writes, and null for struct views created by NativeOut.getStruct.
     */
    private PanamaNativeArena ownerArena;
    private boolean owner;

    public static AussomType wrap(
            Environment env,
            PanamaNativeStructLayout layout,
            MemorySegment segment,
            PanamaNativeArena ownerArena,
            boolean owner) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeStruct");
        PanamaNativeStruct wrapper = (PanamaNativeStruct) obj.getExternObject();
        wrapper.layout = layout;
        wrapper.segment = segment;
        wrapper.ownerArena = ownerArena;
        wrapper.owner = owner;
        return obj;
    }

    public MemorySegment getSegment() {
        return segment;
    }

    /**
     * Arguments are a field name and a value. It returns the script's own instance so calls can be
     * chained.
     */
    public AussomType set(Environment env, ArrayList<AussomType> args) throws aussomException {
        String fieldName = ((AussomString) args.get(0)).getValue();
        PanamaSupport.FieldInfo fieldInfo = layout.getFieldInfo(fieldName);
        if (fieldInfo == null) {
            throw new aussomException("NativeStruct.set(): Struct field '" + fieldName + "' not found in layout.");
        }

        PanamaSupport.writeField(fieldInfo, segment, 0, args.get(1), ownerArena);
        return env.getClassInstance();
    }

    /**
     * An unknown field name throws an error rather than yielding null.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        String fieldName = ((AussomString) args.get(0)).getValue();
        PanamaSupport.FieldInfo fieldInfo = layout.getFieldInfo(fieldName);
        if (fieldInfo == null) {
            throw new aussomException("NativeStruct.get(): Struct field '" + fieldName + "' not found in layout.");
        }

        return PanamaSupport.toAussomFieldValue(env, fieldInfo, segment, 0);
    }

    public AussomType buffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The buffer size comes from the layout's byte size, padding included, not from the
        // segment.
        return PanamaNativeBuffer.wrap(env, segment, layout.getLayout().byteSize(), ownerArena, false);
    }

    public AussomType layout(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Each call returns a new script object that copies this layout's field tables and shares
        // its MemoryLayout.
        return PanamaNativeStructLayout.wrapExisting(env, layout);
    }
}
