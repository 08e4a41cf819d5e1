/*
 * Describes a pointer type for scripts. A typed pointer keeps its target TypeSpec and a derived
 * name, while an opaque pointer has no target and a caller-given name. Both factories fill in the
 * extern object after the engine instantiates NativePointerType.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

/**
 * Panama Pointer Type.
 */
public class PanamaPointerType {
    /**
     * A null value marks an opaque pointer, so users of getTargetType must handle null.
     */
    private PanamaSupport.TypeSpec targetType;
    private String displayName;

    public static AussomType wrap(Environment env, PanamaSupport.TypeSpec targetType) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativePointerType");
        PanamaPointerType pointerType = (PanamaPointerType) obj.getExternObject();
        pointerType.targetType = targetType;
        // For example, a target whose display name is "int" gives "pointer<int>".
        pointerType.displayName = "pointer<" + targetType.displayName + ">";
        return obj;
    }

    public static AussomType wrapOpaque(Environment env, String displayName) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativePointerType");
        PanamaPointerType pointerType = (PanamaPointerType) obj.getExternObject();
        pointerType.targetType = null;
        pointerType.displayName = displayName;
        return obj;
    }

    public PanamaSupport.TypeSpec getTargetType() {
        return targetType;
    }

    public String getDisplayName() {
        return displayName;
    }
}
