package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

/**
 * Extern backing object for NativeFunction. A non-variadic function uses the prebuilt
 * methodHandle. A variadic function keeps the linker and symbol so that a downcall handle can be
 * built for each call's tail types.
 */
public class PanamaNativeFunction {
    private String symbolName;
    private PanamaFunctionType functionType;
    private MethodHandle methodHandle;
    private Linker variadicLinker;
    private MemorySegment variadicSymbolSegment;

    /**
     * Wraps a function.
     *
     * @param env        - Aussom environment.
     * @param symbolName - Symbol name.
     * @param type       - Function type.
     * @param handle     - Method handle.
     * @return NativeFunction.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrap(Environment env, String symbolName, PanamaFunctionType type, MethodHandle handle)
            throws aussomException {
        AussomObject ret = env.getEngine().instantiateObject("NativeFunction");
        PanamaNativeFunction extern = (PanamaNativeFunction) ret.getExternObject();
        extern.symbolName = symbolName;
        extern.functionType = type;
        extern.methodHandle = handle;
        return ret;
    }

    /**
     * Wraps a variadic function. Variadic downcalls cannot use a single
     * pre-bound method handle because each distinct argument profile after
     * the fixed prefix needs its own variadic descriptor, so we keep the
     * linker and symbol segment around and rebind at call time.
     *
     * @param env             - Aussom environment.
     * @param symbolName      - Symbol name.
     * @param type            - Function type.
     * @param linker          - Linker to use for variadic downcalls.
     * @param symbolSegment   - Resolved symbol segment.
     * @return NativeFunction.
     * @throws aussomException If instantiation fails.
     */
    public static AussomType wrapVariadic(Environment env, String symbolName, PanamaFunctionType type,
                                          Linker linker, MemorySegment symbolSegment)
            throws aussomException {
        AussomObject ret = env.getEngine().instantiateObject("NativeFunction");
        PanamaNativeFunction extern = (PanamaNativeFunction) ret.getExternObject();
        extern.symbolName = symbolName;
        extern.functionType = type;
        extern.variadicLinker = linker;
        extern.variadicSymbolSegment = symbolSegment;
        return ret;
    }

    /**
     * Calls a function.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType result.
     * @throws aussomException If invocation fails.
     */
    public AussomType call(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The first script argument must be a list holding every native argument. Any other value
        // fails the cast.
        AussomList listArgs = (AussomList) args.get(0);
        List<AussomType> values = listArgs.getValue();

        boolean variadic = this.functionType.isVariadic();
        int fixedCount = this.functionType.getFixedArgCount();

        if (!variadic) {
            PanamaSupport.ensureArgCount("NativeFunction.call()", this.functionType, values);
        } else if (values.size() < fixedCount) {
            throw new aussomException("NativeFunction.call(): Variadic function expected at least " + fixedCount
                + " argument" + (fixedCount == 1 ? "" : "s") + " but found " + values.size() + ".");
        }

        ArrayList<Object> javaArgs = new ArrayList<>();
        ArrayList<PanamaNativeCallback> usedCallbacks = new ArrayList<>();
        ArrayList<PanamaSupport.TypeSpec> tailTypes = new ArrayList<>();
        PanamaNativeArena tempArenaWrapper = null;

        try {
            // A confined arena holds the temporary pointer and string arguments for this call
            // only. The finally block closes it, so native code must not keep those pointers after
            // it returns.
            tempArenaWrapper = (PanamaNativeArena) ((AussomObject) PanamaNativeArena.wrap(env, Arena.ofConfined(), true)).getExternObject();

            // Fixed args
            for (int i = 0; i < fixedCount; i++) {
                PanamaSupport.TypeSpec spec = this.functionType.getArgTypes().get(i);
                AussomType value = values.get(i);
                appendConvertedArg(spec, value, javaArgs, usedCallbacks, tempArenaWrapper);
            }

            // Variadic tail args
            if (variadic) {
                for (int i = fixedCount; i < values.size(); i++) {
                    AussomType tailEntry = values.get(i);
                    if (!(tailEntry instanceof AussomList)) {
                        throw new aussomException("NativeFunction.call(): Variadic argument " + (i - fixedCount + 1)
                            + " must be a [type, value] list.");
                    }
                    List<AussomType> pair = ((AussomList) tailEntry).getValue();
                    if (pair.size() != 2) {
                        throw new aussomException("NativeFunction.call(): Variadic argument " + (i - fixedCount + 1)
                            + " must be a two-element list of the form [type, value].");
                    }

                    PanamaSupport.TypeSpec rawSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), pair.get(0),
                        "NativeFunction.call()");
                    // The tail types are promoted as C variadic rules require, such as float to
                    // double. The promoted spec is used both for conversion and for the
                    // descriptor, so the two always match.
                    PanamaSupport.TypeSpec promoted = PanamaSupport.promoteVariadicType(rawSpec);
                    tailTypes.add(promoted);
                    appendConvertedArg(promoted, pair.get(1), javaArgs, usedCallbacks, tempArenaWrapper);
                }
            }

            MethodHandle handle;
            if (variadic) {
                FunctionDescriptor desc = this.functionType.toVariadicFunctionDescriptor(tailTypes);
                // firstVariadicArg(fixedCount) marks where the variadic part starts, which some
                // ABIs need to pass the tail correctly.
                handle = this.variadicLinker.downcallHandle(this.variadicSymbolSegment, desc,
                    Linker.Option.firstVariadicArg(fixedCount));
            } else {
                handle = this.methodHandle;
            }

            PanamaSupport.TypeSpec returnType = this.functionType.getReturnType();
            if (returnType.isCompositeRecord()) {
                // Struct-returning downcall handles take a SegmentAllocator first. An auto arena
                // is used so that the returned struct outlives the temporary arena closed in the
                // finally block.
                javaArgs.add(0, Arena.ofAuto());
            }

            Object result = handle.invokeWithArguments(javaArgs);

            // Upcalls cannot throw through native frames, so callback failures are checked only
            // after the native call returns. The first failure found is rethrown.
            for (PanamaNativeCallback usedCallback : usedCallbacks) {
                Throwable cbCause = usedCallback.peekLastInvocationThrowable();
                String cbError = usedCallback.consumeLastInvocationError();
                if (cbError != null) {
                    throw new aussomException("NativeFunction.call(): Native callback invocation failed. " + cbError, cbCause);
                }
            }

            if (this.functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.VOID) {
                return new AussomNull();
            }

            if (this.functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
                return PanamaSupport.fromScalarResult(this.functionType.getReturnType(), result, "NativeFunction.call()");
            }

            if (this.functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.CSTRING) {
                return new AussomString(PanamaSupport.readCString((MemorySegment) result));
            }

            if (this.functionType.getReturnType().kind == PanamaSupport.TypeSpec.Kind.POINTER) {
                // A size of 0 is used when the pointee layout is unknown, giving a zero-length
                // buffer over the raw address.
                long size = 0;
                if (this.functionType.getReturnType().targetType != null &&
                        this.functionType.getReturnType().targetType.layout != null) {
                    size = this.functionType.getReturnType().targetType.layout.byteSize();
                }
                return PanamaNativeBuffer.wrap(env, (MemorySegment) result, size, null, false);
            }

            if (this.functionType.getReturnType().isCompositeRecord()) {
                MemorySegment seg = (MemorySegment) result;
                long need = this.functionType.getReturnType().layout.byteSize();
                // The returned segment is widened to the full struct layout only when it is too
                // small. For example, a 16-byte struct with an 8-byte segment is reinterpreted to
                // 16 bytes.
                if (seg.byteSize() < need) {
                    seg = seg.reinterpret(need);
                }
                return PanamaNativeStruct.wrap(env, this.functionType.getReturnType().structLayout, seg, null, true);
            }

            throw new aussomException("NativeFunction.call(): Unsupported return type '"
                + this.functionType.getReturnType().displayName + "'.");
        } catch (aussomException ae) {
            // Aussom exceptions are passed through unchanged so their messages are not wrapped a
            // second time by the general handler.
            throw ae;
        } catch (Throwable t) {
            throw new aussomException("NativeFunction.call(): In native function '" + this.symbolName + "' invocation exception: "
                + (t.getMessage() != null ? t.getMessage() : t.getClass().getName()), t);
        } finally {
            if (tempArenaWrapper != null) {
                try {
                    tempArenaWrapper.close(env, new ArrayList<>());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Converts a single Aussom argument to its native carrier and appends it
     * to javaArgs. Used for both the fixed-arg and variadic-tail paths since
     * both go through the same conversion logic.
     *
     * @param spec               - Type spec for the argument.
     * @param value              - Aussom value.
     * @param javaArgs           - Argument carrier list to append to.
     * @param usedCallbacks      - Callback list for post-call error checks.
     * @param tempArenaWrapper   - Temp arena for pointer args.
     * @throws aussomException If conversion fails.
     */
    private void appendConvertedArg(PanamaSupport.TypeSpec spec, AussomType value, ArrayList<Object> javaArgs,
                                     ArrayList<PanamaNativeCallback> usedCallbacks,
                                     PanamaNativeArena tempArenaWrapper) throws aussomException {
        // Any callback object is recorded whatever its declared type, so its upcall errors are
        // checked after the call.
        if (value instanceof AussomObject && ((AussomObject) value).getExternObject() instanceof PanamaNativeCallback) {
            usedCallbacks.add((PanamaNativeCallback) ((AussomObject) value).getExternObject());
        }

        if (spec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
            javaArgs.add(PanamaSupport.convertScalarArg(spec, value, "NativeFunction.call()"));
            return;
        }

        if (spec.kind == PanamaSupport.TypeSpec.Kind.CSTRING || spec.kind == PanamaSupport.TypeSpec.Kind.POINTER) {
            javaArgs.add(PanamaSupport.convertPointerArg(spec, value, tempArenaWrapper, "NativeFunction.call()"));
            return;
        }

        if (spec.isCompositeRecord()) {
            if (!(value instanceof AussomObject) ||
                    !(((AussomObject) value).getExternObject() instanceof PanamaNativeStruct)) {
                throw new aussomException("NativeFunction.call(): " + spec.displayName
                    + " arguments must be NativeStruct objects.");
            }
            // The struct segment is passed directly, without copying, because the struct must be a
            // NativeStruct object.
            javaArgs.add(((PanamaNativeStruct) ((AussomObject) value).getExternObject()).getSegment());
            return;
        }

        throw new aussomException("NativeFunction.call(): Unsupported argument type '" + spec.displayName + "'.");
    }

    /**
     * Gets the symbol name.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return AussomType string.
     */
    public AussomType symbol(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.symbolName);
    }

    /**
     * Gets the signature map.
     *
     * @param env  - Aussom environment.
     * @param args - Function arguments.
     * @return Signature map.
     */
    public AussomType signature(Environment env, ArrayList<AussomType> args) {
        return PanamaSupport.signatureMap(this.functionType);
    }
}
