package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

/**
 * Extern backing object for the Aussom NativeCallback class. It exposes one upcall stub to native
 * code and routes each native invocation into an Aussom callback. Errors raised inside an upcall
 * are recorded on the instance instead of being thrown, because an exception must not unwind
 * across the native frame.
 */
public class PanamaNativeCallback {
    private Environment env;
    private PanamaCallbackType callbackType;
    private AussomCallback callback;
    private MemorySegment stub;
    private Arena owningArena;
    private PanamaNativeArena arenaWrapper;
    private boolean ownsArena;
    private boolean closed = false;
    private AussomType retainedUserData;
    private String lastInvocationError = null;
    private Throwable lastInvocationThrowable = null;

    /**
     * Wraps a callback.
     *
     * @param env          - Aussom environment.
     * @param callbackType - Callback type.
     * @param callback     - Callback.
     * @param stub         - Upcall stub.
     * @param owningArena  - Owning arena.
     * @param arenaWrapper - Arena wrapper.
     * @param ownsArena    - If arena is owned.
     * @param userData     - User data to retain.
     * @return NativeCallback.
     * @throws aussomException If wrapping fails.
     */
    public static AussomType wrap(Environment env, PanamaCallbackType callbackType, AussomCallback callback,
                                  MemorySegment stub, Arena owningArena, PanamaNativeArena arenaWrapper,
                                  boolean ownsArena, AussomType userData) throws aussomException {
        // The extern object is made by the engine during instantiation, so its fields are filled
        // in afterwards instead of through a constructor.
        AussomObject ret = PanamaNativeCallback.newWrappedObject(env);
        PanamaNativeCallback extern = (PanamaNativeCallback) ret.getExternObject();
        extern.initialize(env, callbackType, callback, owningArena, arenaWrapper, ownsArena, userData);
        // The stub is set after initialize because initialize does not take it. Until this runs,
        // getSegment returns null.
        extern.setStub(stub);
        return ret;
    }

    /**
     * Instantiates a new NativeCallback object wrapper.
     *
     * @param env - Aussom environment.
     * @return NativeCallback object.
     * @throws aussomException If instantiation fails.
     */
    public static AussomObject newWrappedObject(Environment env) throws aussomException {
        return env.getEngine().instantiateObject("NativeCallback");
    }

    /**
     * Initializes a NativeCallback extern wrapper.
     *
     * @param env          - Aussom environment.
     * @param callbackType - Callback type.
     * @param callback     - Callback.
     * @param owningArena  - Owning arena.
     * @param arenaWrapper - Arena wrapper.
     * @param ownsArena    - If arena is owned.
     * @param userData     - User data to retain.
     */
    public void initialize(Environment env, PanamaCallbackType callbackType, AussomCallback callback,
                           Arena owningArena, PanamaNativeArena arenaWrapper, boolean ownsArena,
                           AussomType userData) {
        this.env = env;
        this.callbackType = callbackType;
        this.callback = callback;
        this.owningArena = owningArena;
        this.arenaWrapper = arenaWrapper;
        this.ownsArena = ownsArena;
        this.retainedUserData = userData;
    }

    /**
     * Sets the upcall stub segment.
     *
     * @param stub - Stub segment.
     */
    public void setStub(MemorySegment stub) {
        this.stub = stub;
    }

    /**
     * Builds the upcall handle for a callback wrapper.
     *
     * @param wrapper - Callback wrapper.
     * @return Upcall method handle.
     * @throws NoSuchMethodException If method lookup fails.
     * @throws IllegalAccessException If method access fails.
     * @throws aussomException If callback signature fails.
     */
    public static MethodHandle buildUpcallHandle(PanamaNativeCallback wrapper)
            throws NoSuchMethodException, IllegalAccessException, aussomException {
        // Each branch binds the matching instance handler to this wrapper. asCollector then
        // gathers the argCount native arguments into an Object[], and asType adapts the result to
        // the exact native signature. For example, a callback taking (int, double) and returning
        // void becomes (int, double) -> void on top of invokeVoidGeneric(Object[]).
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType targetType = wrapper.callbackType.toMethodType();
        PanamaSupport.TypeSpec returnType = wrapper.callbackType.getReturnType();
        int argCount = wrapper.callbackType.getArgTypes().size();

        if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
            return lookup.findVirtual(
                    PanamaNativeCallback.class, "invokeVoidGeneric",
                    MethodType.methodType(void.class, Object[].class)
            ).bindTo(wrapper)
             .asCollector(Object[].class, argCount)
             .asType(targetType);
        }

        // A struct return carries a leading SegmentAllocator, so arguments are collected starting
        // at position 1 to keep the allocator as the first parameter.
        if (returnType.isCompositeRecord()) {
            return lookup.findVirtual(
                    PanamaNativeCallback.class, "invokeStructGeneric",
                    MethodType.methodType(MemorySegment.class, SegmentAllocator.class, Object[].class)
            ).bindTo(wrapper)
             .asCollector(1, Object[].class, argCount)
             .asType(targetType);
        }

        return lookup.findVirtual(
                PanamaNativeCallback.class, "invokeGeneric",
                MethodType.methodType(Object.class, Object[].class)
        ).bindTo(wrapper)
         .asCollector(Object[].class, argCount)
         .asType(targetType);
    }

    /**
     * Gets the stub segment.
     *
     * @param operation - Operation name.
     * @return Stub segment.
     * @throws aussomException If callback is closed.
     */
    public MemorySegment getSegment(String operation) throws aussomException {
        this.ensureOpen(operation);
        return this.stub;
    }

    /**
     * Ensures the callback is open.
     *
     * @param operation - Operation name.
     * @throws aussomException If callback is closed.
     */
    public void ensureOpen(String operation) throws aussomException {
        if (this.closed) {
            throw new aussomException(operation + ": Callback has already been closed.");
        }
    }

    /**
     * Consumes the last invocation error.
     *
     * @return Last invocation error message, or null.
     */
    public String consumeLastInvocationError() {
        // Reading the error also clears the stored throwable. A caller that needs the cause must
        // call peekLastInvocationThrowable before this method.
        String ret = this.lastInvocationError;
        this.lastInvocationError = null;
        this.lastInvocationThrowable = null;
        return ret;
    }

    /**
     * Peeks the last invocation throwable.
     *
     * @return Last invocation throwable, or null.
     */
    public Throwable peekLastInvocationThrowable() {
        return this.lastInvocationThrowable;
    }

    /**
     * Generic callback invocation handler.
     *
     * @param args - Callback arguments.
     * @return Callback return carrier.
     */
    public Object invokeGeneric(Object... args) {
        // Every throwable is caught so none escapes into native code. The native caller receives a
        // default return value, and the failure is left for the Java-side caller to consume.
        try {
            AussomType result = this.invokeInternal(args);
            return PanamaSupport.callbackReturnCarrier(this.callbackType.getReturnType(), result, null,
                    "NativeCallback.invoke()");
        } catch (Throwable t) {
            this.recordInvocationError(t);
            return PanamaSupport.callbackDefaultReturnCarrier(this.callbackType.getReturnType(), null);
        }
    }

    /**
     * Struct callback invocation handler.
     *
     * @param allocator - Segment allocator.
     * @param args      - Callback arguments.
     * @return Callback struct segment.
     */
    public MemorySegment invokeStructGeneric(SegmentAllocator allocator, Object... args) {
        try {
            AussomType result = this.invokeInternal(args);
            return (MemorySegment) PanamaSupport.callbackReturnCarrier(this.callbackType.getReturnType(), result, allocator,
                    "NativeCallback.invoke()");
        } catch (Throwable t) {
            this.recordInvocationError(t);
            Object fallback = PanamaSupport.callbackDefaultReturnCarrier(this.callbackType.getReturnType(), allocator);
            // If the default carrier is not a segment, NULL is returned so the handle's
            // MemorySegment return type is still satisfied.
            return fallback instanceof MemorySegment ? (MemorySegment) fallback : MemorySegment.NULL;
        }
    }

    /**
     * Void callback invocation handler.
     *
     * @param args - Callback arguments.
     */
    public void invokeVoidGeneric(Object... args) {
        try {
            this.invokeInternal(args);
        } catch (Throwable t) {
            this.recordInvocationError(t);
        }
    }

    /**
     * Records an invocation error.
     *
     * @param t - Throwable.
     */
    private void recordInvocationError(Throwable t) {
        // The message falls back to the class name, so a recorded error is never null. The caller
        // treats a non-null error as a failure.
        this.lastInvocationThrowable = t;
        this.lastInvocationError = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /**
     * Invokes the callback.
     *
     * @param args - Native arguments.
     * @return AussomType result.
     * @throws aussomException If invocation fails.
     */
    private AussomType invokeInternal(Object... args) throws aussomException {
        // A closed callback can still be reached by native code that kept the stub address. That
        // call fails here and is recorded rather than running the Aussom callback.
        if (this.closed) {
            throw new aussomException("NativeCallback.invoke(): Callback has already been closed.");
        }

        AussomList cbArgs = new AussomList();
        // The arguments follow the declared arg types in order. args must hold at least that many
        // entries, which the collector arity in buildUpcallHandle ensures.
        for (int i = 0; i < this.callbackType.getArgTypes().size(); i++) {
            cbArgs.add(PanamaSupport.nativeArgToAussom(this.env, this.callbackType.getArgTypes().get(i), args[i],
                    "NativeCallback.invoke()"));
        }

        AussomType ret = this.callback.call(this.env, cbArgs);
        // An Aussom-level exception comes back as a value rather than a Java throw, so it is
        // converted here to reach the recording path.
        if (ret.isEx()) {
            throw new aussomException("NativeCallback.invoke(): Aussom callback raised an exception: " + ret.toString());
        }

        return ret;
    }

    /**
     * Gets a NativeHandle wrapper.
     *
     * @param env  - Aussom environment.
     * @param args - Callback arguments.
     * @return NativeHandle.
     * @throws aussomException If handle creation fails.
     */
    public AussomType handle(Environment env, ArrayList<AussomType> args) throws aussomException {
        String typeName = PanamaSupport.optionalStringArg(args, 0, "callback", "NativeCallback.handle()");
        return PanamaNativeHandle.wrap(env, this.getSegment("NativeCallback.handle()"), typeName);
    }

    /**
     * Closes the callback.
     *
     * @param env  - Aussom environment.
     * @param args - Callback arguments.
     * @return Self instance.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        this.releaseInternal();
        return env.getClassInstance();
    }

    /**
     * Releases the callback.
     *
     * @param env  - Aussom environment.
     * @param args - Callback arguments.
     * @return Self instance.
     */
    public AussomType release(Environment env, ArrayList<AussomType> args) {
        this.releaseInternal();
        return env.getClassInstance();
    }

    /**
     * Releases internal callback resources.
     */
    private void releaseInternal() {
        // This method is idempotent, so close and release may both be called, in any order,
        // without closing the arena twice.
        if (this.closed) {
            return;
        }

        // The arena is closed only when this wrapper owns it. Errors on close are swallowed so the
        // wrapper still ends up marked closed.
        if (this.ownsArena && this.owningArena != null) {
            try {
                this.owningArena.close();
            } catch (Throwable ignored) {
            }
        }

        this.retainedUserData = null;
        // The stub is replaced with NULL so later handle() and getSegment calls cannot hand out an
        // address from a closed arena. ensureOpen already rejects those calls.
        this.stub = MemorySegment.NULL;
        this.closed = true;
    }

    /**
     * Checks if the callback is closed.
     *
     * @param env  - Aussom environment.
     * @param args - Callback arguments.
     * @return AussomType boolean.
     */
    public AussomType isClosed(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.closed);
    }

}
