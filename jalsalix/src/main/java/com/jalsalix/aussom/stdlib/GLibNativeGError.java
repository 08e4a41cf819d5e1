/*
 * Holds a read-only snapshot of a GError. wrap fills the fields of a freshly created NativeGError
 * script object, and the accessors return those stored values as Aussom types without reading
 * native memory again.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;

/**
 * Opaque wrapper around a GError* value. Exposes accessors for the
 * domain quark, the code, and the human-readable message.
 */
public class GLibNativeGError {
    /**
     * Never null after wrap, because a missing pointer is stored as MemorySegment.NULL, so
     * handle() always has a segment to wrap.
     */
    private MemorySegment segment;
    private long domain;
    private long code;
    private String message;

    /**
     * Internal factory that builds a NativeGError object.
     */
    public static AussomType wrap(Environment env, MemorySegment segment, long domain, long code, String message) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeGError");
        GLibNativeGError wrapper = (GLibNativeGError) obj.getExternObject();
        wrapper.segment = (segment == null) ? MemorySegment.NULL : segment;
        wrapper.domain = domain;
        wrapper.code = code;
        // A null message is stored as the empty string, so message() always returns a string.
        wrapper.message = (message == null) ? "" : message;
        return obj;    
    }

    public AussomType domain(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(domain);
    }

    public AussomType code(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(code);
    }

    public AussomType message(Environment env, ArrayList<AussomType> args) {
        return new AussomString(message);    
    }

    public AussomType handle(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The handle is tagged with the type name "GError*".
        return PanamaNativeHandle.wrap(env, segment, "GError*");    
    }
}
