/*
 * Exposes GLib, GObject and GIO C functions as static helpers, each taking a context string p that
 * prefixes every error message it raises. Nearly every helper funnels into call, which turns
 * String arguments into temporary C strings, builds a function descriptor from the carrier classes
 * of the arguments, and caches the downcall handle by function name in HANDLES; symbols come from
 * one lookup over the three libraries, built on first use. GValue work runs in a fixed order
 * (init, write or read, unset), and getProperty and setProperty wrap that order in a confined
 * arena. Native callbacks of main-loop sources sit in SOURCES between retainSource and
 * releaseSource so they stay reachable while GLib may still call them.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GLib, GObject and GIO calls made through Panama for the glib module. The three libraries are
 * loaded once, on first use, and each function's downcall handle is built once. Arguments are
 * passed as Java carriers: MemorySegment (pointer), Integer (gint, guint, gboolean), Long (gint64,
 * gsize, GType), Double, Float, Byte, and String (copied to a C string for the call only). GType
 * and gsize are taken as 64-bit.
 */
final class GLibSupport {
    /**
     * The platform's native linker; it builds every downcall handle in HANDLES and supplies the
     * canonical C long layout below.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Short alias for the pointer layout, used wherever a C pointer is passed, returned or read
     * from memory.
     */
    private static final AddressLayout A = ValueLayout.ADDRESS;
    /**
     * Layout of the C long, needed for gulong and glong values such as signal handler ids; its
     * carrier class is checked by cLong to pick int or long.
     */
    private static final ValueLayout C_LONG = (ValueLayout) LINKER.canonicalLayouts().get("long");
    /**
     * Searched in this order by lookup(); the combined lookup asks earlier libraries first when
     * resolving a symbol.
     */
    private static final String[] LIBRARIES = {"libglib-2.0.so.0", "libgobject-2.0.so.0", "libgio-2.0.so.0"};
    /** GLib's fundamental types by number (GType = number << 2), named as in g_value_get_NAME. */
    private static final List<String> FUNDAMENTALS = List.of("invalid", "none", "interface", "schar", "uchar",
            "boolean", "int", "uint", "long", "ulong", "int64", "uint64", "enum", "flags", "float", "double",
            "string", "pointer", "boxed", "param", "object", "variant");
    /**
     * A pointer type spec handed to PanamaSupport.convertPointerArg so script values can be turned
     * into raw pointers without a declared native signature.
     */
    private static final PanamaSupport.TypeSpec POINTER =
            new PanamaSupport.TypeSpec(PanamaSupport.TypeSpec.Kind.POINTER, "pointer", A, null, null);
    /**
     * Downcall handles keyed by function name only, so each function must be called with the same
     * argument carriers and return layout every time; the descriptor is fixed by whichever call
     * comes first.
     */
    private static final Map<String, MethodHandle> HANDLES = new ConcurrentHashMap<>();
    /** Callbacks of timeout and idle sources, kept reachable until sourceRemove. */
    private static final Map<Integer, PanamaNativeCallback> SOURCES = new ConcurrentHashMap<>();
    /**
     * Null until the first lookup() call builds it; the synchronized method guards the
     * check-then-set.
     */
    private static SymbolLookup lookup = null;

    /**
     * Only static helpers, so no instances are made.
     */
    private GLibSupport() { }

    /** A copy of the fields of a GError{GQuark domain; gint code; gchar *message}. */
    static final class ErrorSnapshot {
        /**
         * Points to the GError itself, sized to cover its three fields, and stays usable only
         * until the error is cleared.
         */
        MemorySegment segment;
        /**
         * The GQuark domain, widened as unsigned so a quark with the high bit set stays positive;
         * errorDomainName turns it into a name.
         */
        long domain;
        /**
         * The gint code, sign-extended.
         */
        long code;
        /**
         * The message copied into a Java String, or null when the message pointer is NULL.
         */
        String message;
    }

    // ------------------------------------------------------------------ loading and calling

    /**
     * The three libraries as one lookup; each is searched for in the bundled lib folder first, then
     * under the names expandLibraryCandidates gives. A library that can't be loaded is left out,
     * so only its own functions fail.
     */
    private static synchronized SymbolLookup lookup() {
        // The three libraries are resolved once; later calls return the cached combined lookup.
        if (lookup == null) {
            // Starts as a lookup that finds nothing, so a library that fails every candidate adds
            // nothing and its symbols simply come back empty.
            SymbolLookup all = name -> Optional.empty();
            for (String lib : LIBRARIES) {
                // expandLibraryCandidates turns one soname into several file names to try, one
                // after another.
                for (String c : AussomPanama.expandLibraryCandidates(lib)) {
                    // A copy bundled with the application wins over a system library of the same
                    // name.
                    String bundled = PanamaSupport.resolveBundleLibraryPath(c);
                    try {
                        // Each loaded library is chained with or, and the global arena keeps it
                        // loaded for the life of the process.
                        all = all.or(bundled != null ? SymbolLookup.libraryLookup(Path.of(bundled), Arena.global())
                                : SymbolLookup.libraryLookup(c, Arena.global()));
                        // The first candidate that loads is enough; the rest are skipped.
                        break;
                    } catch (IllegalArgumentException e) {
                        // Try the next name.
                    }
                }
            }
            // Stored even when no library loaded, so a missing GLib is reported per function by
            // call rather than retried on every use.
            lookup = all;
        }
        return lookup;
    }

    /**
     * Maps a Java carrier to its value layout; anything not a boxed number (MemorySegment and,
     * after call converts them, C strings) is passed as a pointer.
     */
    private static MemoryLayout layoutOf(Object arg) {
        // Integer covers gint, guint and gboolean, which are all 32 bits.
        if (arg instanceof Integer) return ValueLayout.JAVA_INT;
        // Long covers gint64, gsize and GType, taken as 64 bits.
        if (arg instanceof Long) return ValueLayout.JAVA_LONG;
        if (arg instanceof Double) return ValueLayout.JAVA_DOUBLE;
        if (arg instanceof Float) return ValueLayout.JAVA_FLOAT;
        // Byte covers gchar and guchar arguments.
        if (arg instanceof Byte) return ValueLayout.JAVA_BYTE;
        return A;
    }

    /**
     * Calls the named function. The descriptor comes from the return layout (null for void) and
     * the argument carriers; String arguments live in an arena closed after the call.
     */
    private static Object call(String p, MemoryLayout ret, String name, Object... args) throws aussomException {
        // The confined arena owns the C copies of String arguments; it closes when call returns,
        // so the C function must not keep those pointers.
        try (Arena arena = Arena.ofConfined()) {
            MemoryLayout[] layouts = new MemoryLayout[args.length];
            for (int i = 0; i < args.length; i++) {
                // The varargs array is rewritten in place so invokeWithArguments receives the C
                // string segment instead of the Java String.
                if (args[i] instanceof String s) args[i] = arena.allocateFrom(s);
                // Computed after the String swap, so a string argument gets the pointer layout.
                layouts[i] = layoutOf(args[i]);
            }
            // A cached handle is reused without looking at the current carriers; the layouts array
            // is then used only for the first call of that name.
            MethodHandle mh = HANDLES.get(name);
            if (mh == null) {
                // A missing symbol raises an aussomException naming the function, which the first
                // catch rethrows unchanged.
                MemorySegment fn = lookup().find(name).orElseThrow(() -> new aussomException(
                        p + ": GLib function " + name + " not found (is libglib-2.0 installed?)."));
                // A null return layout means a void C function, whose handle returns null.
                mh = LINKER.downcallHandle(fn, ret == null ? FunctionDescriptor.ofVoid(layouts) : FunctionDescriptor.of(ret, layouts));
                HANDLES.put(name, mh);
            }
            return mh.invokeWithArguments(args);
        } catch (aussomException e) {
            // Kept as is so the not-found message is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            // Any failure of the linker or of the invocation, such as a carrier that doesn't match
            // the cached descriptor, becomes an aussomException carrying the function name and the
            // cause.
            throw new aussomException(p + ": " + name + " failed. " + t.getMessage(), t);
        }
    }

    /**
     * Call returning a pointer; the segment has zero length, so callers must reinterpret it before
     * reading.
     */
    private static MemorySegment ptr(String p, String name, Object... args) throws aussomException {
        return (MemorySegment) call(p, A, name, args);
    }

    /**
     * Call returning a 32-bit value, for gint, guint and gboolean results.
     */
    private static int i32(String p, String name, Object... args) throws aussomException {
        return (Integer) call(p, ValueLayout.JAVA_INT, name, args);
    }

    /**
     * Call returning a 64-bit value, for gint64, gsize and GType results.
     */
    private static long i64(String p, String name, Object... args) throws aussomException {
        return (Long) call(p, ValueLayout.JAVA_LONG, name, args);
    }

    /**
     * Reads a NUL-terminated C string; the segment is widened to the largest size because a
     * returned pointer has no known length, and a NULL pointer gives null rather than failing.
     */
    private static String str(MemorySegment s) {
        return s.address() == 0 ? null : s.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /** A value in the carrier of the C long (int on Windows). */
    private static Object cLong(long v) {
        // Boxes the value in the carrier the cached handle expects; where the C long is 32 bits
        // the value is cut to its low 32 bits.
        return C_LONG.carrier() == int.class ? (Object) (int) v : (Object) v;
    }

    // ------------------------------------------------------------------ handle checks

    /** Any pointer-like object (handle, buffer, struct, out, error out, callback); null gives NULL when nullable. */
    static MemorySegment requirePointerSegment(AussomType v, String p, boolean nullable) throws aussomException {
        // Null is only accepted when nullable, and then reaches convertPointerArg, which yields
        // NULL per the doc comment above.
        if (v instanceof AussomNull && !nullable) throw new aussomException(p + ": Pointer argument must not be null.");
        // A Buffer is refused here, before conversion, so it is never handed to GLib as a raw
        // pointer.
        if (v instanceof AussomObject o && o.getExternObject() instanceof ABuffer) {
            throw new aussomException(p + ": Expected a native pointer object, not a Buffer.");
        }
        return PanamaSupport.convertPointerArg(POINTER, v, null, p);
    }

    /** A non-NULL pointer-like object, usually a NativeHandle (a NativeCallback gives its stub). */
    static MemorySegment requireHandleSegment(AussomType v, String p) throws aussomException {
        // Non-null is checked twice: the script value must not be null, and the converted segment
        // must not be the NULL address.
        MemorySegment s = requirePointerSegment(v, p, false);
        if (s.address() == 0) throw new aussomException(p + ": Handle is null.");
        return s;
    }

    /**
     * Only a PanamaNativeHandle whose ownership is exactly "owned" counts; borrowed handles and
     * any other object give false.
     */
    static boolean isOwnedHandle(AussomType v) {
        return v instanceof AussomObject o && o.getExternObject() instanceof PanamaNativeHandle h
                && "owned".equals(h.getOwnership());
    }

    /**
     * Lets callers that release or transfer a reference reject borrowed handles before doing so.
     */
    static void requireOwnedHandle(AussomType v, String p) throws aussomException {
        if (!isOwnedHandle(v)) throw new aussomException(p + ": Expected an owned NativeHandle.");
    }

    // ------------------------------------------------------------------ GObject and GError

    static MemorySegment refObject(MemorySegment obj, String p) throws aussomException {
        // Returns the pointer g_object_ref gives back, which is the same object with one more
        // reference.
        return ptr(p, "g_object_ref", obj);
    }

    static void unrefObject(MemorySegment obj, String p) throws aussomException {
        // Drops one reference; callers must hold one, as an owned handle does.
        call(p, null, "g_object_unref", obj);
    }

    /**
     * Reads the GError* stored in the out slot; a zero address means no error was set.
     */
    private static MemorySegment errorPointer(GLibNativeGErrorOut out) {
        return out.getSlotSegment().get(ValueLayout.ADDRESS, 0);
    }

    /** True when the slot holds a GError*. */
    static boolean hasError(GLibNativeGErrorOut out) {
        return errorPointer(out).address() != 0;
    }

    /** Reads the GError the slot points to. */
    static ErrorSnapshot snapshotError(GLibNativeGErrorOut out, String p) throws aussomException {
        if (!hasError(out)) throw new aussomException(p + ": No GError is set.");
        // Widens the pointer to 4 + 4 + pointer-size bytes: domain at offset 0, code at 4 and the
        // message pointer at 8, which is 16 bytes on a 64-bit platform.
        MemorySegment err = errorPointer(out).reinterpret(8 + ValueLayout.ADDRESS.byteSize());
        ErrorSnapshot s = new ErrorSnapshot();
        s.segment = err;
        // Read as a 32-bit int and widened unsigned, so a raw value of -1 becomes 4294967295.
        s.domain = Integer.toUnsignedLong(err.get(ValueLayout.JAVA_INT, 0));
        s.code = err.get(ValueLayout.JAVA_INT, 4);
        s.message = str(err.get(ValueLayout.ADDRESS, 8));
        return s;
    }

    /** Frees the GError and sets the slot to NULL, as g_clear_error does. */
    static void clear(GLibNativeGErrorOut out, String p) throws aussomException {
        // Skipped when the slot is already NULL, so clearing twice costs no native call.
        if (hasError(out)) call(p, null, "g_clear_error", out.getSlotSegment());
    }

    static String errorDomainName(long quark, String p) throws aussomException {
        // Narrowed to int because call passes an Integer as a 32-bit argument, matching the
        // guint32 GQuark.
        return str(ptr(p, "g_quark_to_string", (int) quark));
    }

    // ------------------------------------------------------------------ signals and properties

    static long connectSignal(MemorySegment inst, String sig, MemorySegment cb, MemorySegment data, int flags, String p)
            throws aussomException {
        // The signal name is copied to a temporary C string; the destroy notify is NULL, so GLib
        // frees nothing when the handler goes away. The handler id comes back in the C long
        // carrier and is widened to long, and an id of 0 is not treated as an error here.
        return ((Number) call(p, C_LONG, "g_signal_connect_data", inst, sig, cb, data, MemorySegment.NULL, flags)).longValue();
    }

    static void disconnectSignal(MemorySegment inst, long id, String p) throws aussomException {
        // The id goes through cLong so its carrier matches the C long argument of the first call
        // that built the handle.
        call(p, null, "g_signal_handler_disconnect", inst, cLong(id));
    }

    static AussomType getProperty(Environment env, MemorySegment inst, String name, String token, String wrapType, String p)
            throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            // The GValue lives in this arena and is freed when the try closes, after
            // unsetGValueExt has released whatever it holds.
            MemorySegment value = arena.allocate(gvalueLayout());
            // Placed before the inner try, so a failed init skips g_value_unset and only the arena
            // is closed.
            initGValueExt(value, token, arena, p);
            try {
                call(p, null, "g_object_get_property", inst, name, value);
                // The value is converted while the GValue still owns its contents; unset in the
                // finally block runs only after that.
                return readGValue(env, value, token, wrapType, p);
            } finally {
                unsetGValueExt(value, p);
            }
        }
    }

    static void setProperty(MemorySegment inst, String name, AussomType v, String token, String p) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment value = arena.allocate(gvalueLayout());
            initGValueExt(value, token, arena, p);
            try {
                // A string written here is a C copy in this arena, which stays open until the
                // finally block and arena close have run.
                writeGValue(value, token, v, arena, p);
                call(p, null, "g_object_set_property", inst, name, value);
            } finally {
                unsetGValueExt(value, p);
            }
        }
    }

    static MemorySegment bindProperty(MemorySegment s, String sp, MemorySegment t, String tp, int flags, String p)
            throws aussomException {
        // Both property names become temporary C strings for the duration of the call; the
        // returned pointer is the binding object.
        return ptr(p, "g_object_bind_property", s, sp, t, tp, flags);
    }

    static int quarkFromString(String s, Arena arena, String p) throws aussomException {
        // The string becomes a temporary C string; the arena parameter plays no part in the call.
        return i32(p, "g_quark_from_string", s);
    }

    /** G_TYPE_FROM_INSTANCE: the GType in the class struct the instance points to. */
    static long typeFromInstance(MemorySegment inst, String p) {
        // An instance begins with a pointer to its class struct, and the class struct begins with
        // its 8-byte GType; each reinterpret sizes the segment just enough for that single read.
        return inst.reinterpret(A.byteSize()).get(A, 0).reinterpret(8).get(ValueLayout.JAVA_LONG, 0);
    }

    static String typeNameFromInstance(MemorySegment inst, String p) throws aussomException {
        return str(ptr(p, "g_type_name_from_instance", inst));
    }

    static int signalLookup(String name, long gtype, Arena arena, String p) throws aussomException {
        // g_signal_lookup takes the name as a C string and the GType as a 64-bit Long.
        int id = i32(p, "g_signal_lookup", name, gtype);
        // A signal id of 0 means the name is not known for that type, so it is turned into an
        // error here.
        if (id == 0) throw new aussomException(p + ": Signal '" + name + "' not found.");
        return id;
    }

    static void signalEmitv(MemorySegment inst, int sigId, int detail, MemorySegment gvalues, MemorySegment ret, String p)
            throws aussomException {
        // The argument array of GValues, the signal id, the detail quark and the return GValue are
        // passed in that order.
        call(p, null, "g_signal_emitv", gvalues, sigId, detail, ret);
    }

    // ------------------------------------------------------------------ main loop and sources

    static int mainContextIterate(boolean mayBlock, String p) throws aussomException {
        // A NULL context means the default main context; mayBlock is passed as a gboolean, 1 or 0,
        // and the returned int is nonzero when an event was dispatched.
        return i32(p, "g_main_context_iteration", MemorySegment.NULL, mayBlock ? 1 : 0);
    }

    static boolean mainContextPending(String p) throws aussomException {
        // Nonzero means the default context has sources ready to dispatch.
        return i32(p, "g_main_context_pending", MemorySegment.NULL) != 0;
    }

    static int timeoutAddFull(int prio, int ms, MemorySegment fn, String p) throws aussomException {
        // Data and destroy notify are both NULL, so the callback stub alone must stay alive;
        // retainSource holds it for as long as the source may fire.
        return i32(p, "g_timeout_add_full", prio, ms, fn, MemorySegment.NULL, MemorySegment.NULL);
    }

    static int idleAddFull(int prio, MemorySegment fn, String p) throws aussomException {
        return i32(p, "g_idle_add_full", prio, fn, MemorySegment.NULL, MemorySegment.NULL);
    }

    /**
     * Returns true when GLib found and removed the source; releaseSource drops the callback
     * separately.
     */
    static boolean sourceRemove(int id, String p) throws aussomException {
        return i32(p, "g_source_remove", id) != 0;
    }

    /**
     * Replaces any callback already stored under the same source id.
     */
    static void retainSource(int id, PanamaNativeCallback cb) {
        SOURCES.put(id, cb);
    }

    static void releaseSource(int id) {
        SOURCES.remove(id);
    }

    /**
     * Count of callbacks still held, one per source id retained and not yet released.
     */
    static int sourceRetentionSize() {
        return SOURCES.size();
    }

    // ------------------------------------------------------------------ GVariant

    /** New variants are floating; sinking them gives the owned reference the handles stand for. */
    private static MemorySegment sink(MemorySegment v, String p) throws aussomException {
        // Turns a floating reference into a normal one, or, on a variant that isn't floating, adds
        // a reference, so each handle made from the result owns exactly one.
        return ptr(p, "g_variant_ref_sink", v);
    }

    static MemorySegment variantNewBool(boolean v) throws aussomException {
        // The boolean is passed as a gboolean Integer, 1 or 0.
        return sink(ptr("glib.variantNewBool()", "g_variant_new_boolean", v ? 1 : 0), "glib.variantNewBool()");
    }

    static MemorySegment variantNewInt32(int v) throws aussomException {
        return sink(ptr("glib.variantNewInt32()", "g_variant_new_int32", v), "glib.variantNewInt32()");
    }

    static MemorySegment variantNewInt64(long v) throws aussomException {
        return sink(ptr("glib.variantNewInt64()", "g_variant_new_int64", v), "glib.variantNewInt64()");
    }

    static MemorySegment variantNewUint32(int v) throws aussomException {
        // A guint travels in a Java int; a value above 2147483647 must arrive as its negative bit
        // pattern.
        return sink(ptr("glib.variantNewUint32()", "g_variant_new_uint32", v), "glib.variantNewUint32()");
    }

    static MemorySegment variantNewUint64(long v) throws aussomException {
        return sink(ptr("glib.variantNewUint64()", "g_variant_new_uint64", v), "glib.variantNewUint64()");
    }

    static MemorySegment variantNewDouble(double v) throws aussomException {
        return sink(ptr("glib.variantNewDouble()", "g_variant_new_double", v), "glib.variantNewDouble()");
    }

    static MemorySegment variantNewString(String v, Arena arena) throws aussomException {
        return sink(ptr("glib.variantNewString()", "g_variant_new_string", v), "glib.variantNewString()");
    }

    static MemorySegment variantNewTuple(MemorySegment[] children, Arena arena) throws aussomException {
        // At least one slot is allocated so an empty tuple still gets a valid array pointer; the
        // child count goes as a Long to match gsize.
        MemorySegment array = arena.allocate(A, Math.max(1, children.length));
        for (int i = 0; i < children.length; i++) array.setAtIndex(A, i, children[i]);
        return sink(ptr("glib.variantNewTuple()", "g_variant_new_tuple", array, (long) children.length), "glib.variantNewTuple()");
    }

    static MemorySegment variantNewStrv(String[] strs, Arena arena) throws aussomException {
        MemorySegment array = arena.allocate(A, Math.max(1, strs.length));
        // Each string is copied into the caller's arena, which must stay open until this call
        // returns.
        for (int i = 0; i < strs.length; i++) array.setAtIndex(A, i, arena.allocateFrom(strs[i]));
        return sink(ptr("glib.variantNewStringArray()", "g_variant_new_strv", array, (long) strs.length), "glib.variantNewStringArray()");
    }

    /** g_variant_parse; the result is already a normal (not floating) reference. A parse error throws its message. */
    static MemorySegment variantParse(String type, String text, Arena arena, String p) throws aussomException {
        // The type string is checked first because g_variant_parse expects a valid type string,
        // and a bad one raises a clear error here instead.
        if (type != null && i32(p, "g_variant_type_string_is_valid", type) == 0) {
            throw new aussomException(p + ": Invalid GVariant type string '" + type + "'.");
        }
        // The GError* out slot; arena memory starts zeroed, so it reads NULL unless the parse
        // fails.
        MemorySegment error = arena.allocate(A);
        MemorySegment v = ptr(p, "g_variant_parse", type == null ? MemorySegment.NULL : arena.allocateFrom(type),
                text, MemorySegment.NULL, MemorySegment.NULL, error);
        MemorySegment err = error.get(A, 0);
        if (err.address() != 0) {
            // The message pointer sits at offset 8, after the 4-byte domain and 4-byte code, and
            // is copied before the GError is freed.
            String msg = str(err.reinterpret(8 + A.byteSize()).get(A, 8));
            call(p, null, "g_error_free", err);
            throw new aussomException(p + ": " + msg);
        }
        return v;
    }

    static String variantGetTypeString(MemorySegment v) throws aussomException {
        return str(ptr("glib.variantGetType()", "g_variant_get_type_string", v));
    }

    static boolean variantGetBool(MemorySegment v) throws aussomException {
        return i32("glib.variantGetBool()", "g_variant_get_boolean", v) != 0;
    }

    static int variantGetInt32(MemorySegment v) throws aussomException {
        return i32("glib.variantGetInt32()", "g_variant_get_int32", v);
    }

    static long variantGetInt64(MemorySegment v) throws aussomException {
        return i64("glib.variantGetInt64()", "g_variant_get_int64", v);
    }

    static long variantGetUint32(MemorySegment v) throws aussomException {
        // The guint comes back as a signed int and is widened unsigned, so -1 reads as 4294967295.
        return Integer.toUnsignedLong(i32("glib.variantGetUint32()", "g_variant_get_uint32", v));
    }

    static long variantGetUint64(MemorySegment v) throws aussomException {
        return i64("glib.variantGetUint64()", "g_variant_get_uint64", v);
    }

    static double variantGetDouble(MemorySegment v) throws aussomException {
        // The handle for g_variant_get_double is built with a double return layout, so the boxed
        // result is a Double.
        return (Double) call("glib.variantGetDouble()", ValueLayout.JAVA_DOUBLE, "g_variant_get_double", v);
    }

    static String variantGetString(MemorySegment v, Arena arena) throws aussomException {
        // The length out-pointer is NULL, so only the string is read; the text is copied into Java
        // and the variant keeps its own storage.
        return str(ptr("glib.variantGetString()", "g_variant_get_string", v, MemorySegment.NULL));
    }

    static long variantNChildren(MemorySegment v) throws aussomException {
        // The gsize count comes back as a 64-bit Long.
        return i64("glib.variantNChildren()", "g_variant_n_children", v);
    }

    static MemorySegment variantGetChildValue(MemorySegment v, long i) throws aussomException {
        // The index is passed as a Long to match the gsize parameter.
        return ptr("glib.variantGetChildValue()", "g_variant_get_child_value", v, i);
    }

    static MemorySegment variantRef(MemorySegment v) throws aussomException {
        return ptr("glib.variantRef()", "g_variant_ref", v);
    }

    static void variantUnref(MemorySegment v) throws aussomException {
        call("glib.variantUnref()", null, "g_variant_unref", v);
    }

    // ------------------------------------------------------------------ GValue and object creation

    /** GValue{GType g_type; union {gint64 v_int64; ...} data[2];}. */
    static MemoryLayout gvalueLayout() {
        // 8 bytes of GType followed by two 8-byte data slots, 24 bytes in all.
        return MemoryLayout.structLayout(ValueLayout.JAVA_LONG, MemoryLayout.sequenceLayout(2, ValueLayout.JAVA_LONG));
    }

    /**
     * Zeroes the GValue and initialises it for the token: a fundamental type name as in FUNDAMENTALS
     * (also "bool" and "char"), or a type name such as "GObject" or "GFile".
     */
    static void initGValueExt(MemorySegment value, String token, Arena arena, String p) throws aussomException {
        // "bool" and "char" are aliases for "boolean" and "schar"; other tokens pass through
        // unchanged.
        String t = "bool".equals(token) ? "boolean" : "char".equals(token) ? "schar" : token;
        int f = FUNDAMENTALS.indexOf(t);
        // Indexes above 2 are fundamental types whose GType is index times 4, so "int" at index 6
        // gives 24 and "bool" gives 20. An unknown token (index -1) and "invalid", "none" or
        // "interface" are resolved as type names instead.
        long gtype = f > 2 ? (long) f << 2 : resolveGTypeByNameExt(token, arena, p);
        // g_value_init needs a zeroed GValue, and a zero g_type field is also what unsetGValueExt
        // tests to skip never-initialised values.
        value.fill((byte) 0);
        call(p, null, "g_value_init", value, gtype);
    }

    /** The FUNDAMENTALS name of the type the GValue holds; a GInterface value is an object. */
    private static String accessor(MemorySegment value, String p) throws aussomException {
        long gtype = value.get(ValueLayout.JAVA_LONG, 0);
        // g_type_fundamental gives the fundamental GType, and shifting right by 2 recovers its
        // FUNDAMENTALS index; a GType for "double" (60) gives 15.
        int f = (int) (i64(p, "g_type_fundamental", gtype) >> 2);
        if (f == 2) return "object";
        // Rejects invalid and none (0 and 1), anything past the list, and param (19), which has no
        // carrier handling here.
        if (f < 3 || f >= FUNDAMENTALS.size() || f == 19) throw new aussomException(p + ": Unsupported GValue type.");
        return FUNDAMENTALS.get(f);
    }

    /**
     * The carrier for each g_value_get_/g_value_set_ variant; string, pointer, boxed, object and
     * variant fall through to the pointer layout.
     */
    private static ValueLayout carrierLayout(String acc) {
        switch (acc) {
            case "schar": case "uchar": return ValueLayout.JAVA_BYTE;
            case "boolean": case "int": case "uint": case "enum": case "flags": return ValueLayout.JAVA_INT;
            // glong and gulong follow the platform C long.
            case "long": case "ulong": return C_LONG;
            case "int64": case "uint64": return ValueLayout.JAVA_LONG;
            case "float": return ValueLayout.JAVA_FLOAT;
            case "double": return ValueLayout.JAVA_DOUBLE;
            default: return A;
        }
    }

    /** Writes a script value with g_value_set_TYPE for the type the GValue was initialised with. */
    static void writeGValue(MemorySegment value, String token, AussomType v, Arena arena, String p) throws aussomException {
        String acc = accessor(value, p);
        // The carrier class decides how the script value is boxed, so it matches the descriptor of
        // the g_value_set_ handle.
        Class<?> carrier = carrierLayout(acc).carrier();
        Object arg;
        if (carrier == MemorySegment.class) {
            // Only a string GValue given a script string gets a C copy in the arena; any other
            // value is converted as a pointer and may be null.
            arg = "string".equals(acc) && v instanceof AussomString s ? arena.allocateFrom(s.getValue())
                    : requirePointerSegment(v, p, true);
        } else {
            double d;
            // Bools count as 1 or 0 so they can be written to numeric GValues.
            if (v instanceof AussomBool b) d = b.getValue() ? 1 : 0;
            else if (v instanceof AussomInt n) d = n.getValue();
            else if (v instanceof AussomDouble n) d = n.getValue();
            else throw new aussomException(p + ": Expected bool or number for GValue type '" + token + "'.");
            // An integer keeps its exact value; a double is truncated toward zero, so 3.7 gives 3.
            long n = v instanceof AussomInt i ? i.getValue() : (long) d;
            // Narrowing keeps the low bits: a script int of 300 written to a schar becomes 44,
            // while floating targets take the unrounded double.
            arg = carrier == byte.class ? (Object) (byte) n : carrier == int.class ? (Object) (int) n : carrier == long.class ? (Object) n
                    : carrier == float.class ? (Object) (float) d : (Object) d;
        }
        // The accessor name picks the setter, such as g_value_set_int or g_value_set_object.
        call(p, null, "g_value_set_" + acc, value, arg);
    }

    /** Reads the GValue with g_value_get_TYPE; pointer types come back as borrowed handles of wrapType. */
    static AussomType readGValue(Environment env, MemorySegment value, String token, String wrapType, String p) throws aussomException {
        String acc = accessor(value, p);
        // The return layout comes from the accessor, so the boxed result type follows the GValue
        // type.
        Object r = call(p, carrierLayout(acc), "g_value_get_" + acc, value);
        if ("boolean".equals(acc)) return new AussomBool((Integer) r != 0);
        // The byte is masked so a guchar reads 0 to 255; a raw byte of -1 gives 255.
        if ("uchar".equals(acc)) return new AussomInt((Byte) r & 0xFFL);
        // Masked to read as unsigned 32-bit, so -1 gives 4294967295.
        if ("uint".equals(acc) || "flags".equals(acc)) return new AussomInt((Integer) r & 0xFFFFFFFFL);
        if (r instanceof Float || r instanceof Double) return new AussomDouble(((Number) r).doubleValue());
        // Remaining numbers (schar, int, enum, long, int64 and so on) are widened with their sign.
        if (r instanceof Number n) return new AussomInt(n.longValue());
        MemorySegment s = (MemorySegment) r;
        // A NULL string becomes null; otherwise the text is copied before g_value_unset frees it.
        if ("string".equals(acc)) return s.address() == 0 ? new AussomNull() : new AussomString(str(s));
        // Object, pointer, boxed and variant values are wrapped without taking a reference.
        return PanamaNativeHandle.wrap(env, s, wrapType);
    }

    static void unsetGValueExt(MemorySegment value, String p) throws aussomException {
        // A zero g_type means the value was never initialised, so there is nothing to unset.
        if (value.get(ValueLayout.JAVA_LONG, 0) != 0) call(p, null, "g_value_unset", value);
    }

    /**
     * g_type_from_name, and for a type not registered yet its TYPE_get_type function
     * ("GFileIcon" gives g_file_icon_get_type).
     */
    static long resolveGTypeByNameExt(String name, Arena arena, String p) throws aussomException {
        long gtype = i64(p, "g_type_from_name", name);
        if (gtype == 0) {
            // The first pattern splits a lower-case letter or digit from a following capital, the
            // second splits a capital from a capital-then-lower pair: "GFileIcon" becomes
            // "GFile_Icon", then "G_File_Icon", then "g_file_icon".
            String fn = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                    .toLowerCase() + "_get_type";
            // The get_type function is called only when the symbol exists, so an unknown name
            // falls through to the error below instead of failing inside call.
            if (lookup().find(fn).isPresent()) gtype = i64(p, fn);
        }
        if (gtype == 0) throw new aussomException(p + ": Unknown GType '" + name + "'.");
        return gtype;
    }

    static MemorySegment objectNewWithProperties(long gtype, int n, MemorySegment names, MemorySegment values, String p)
            throws aussomException {
        // names and values are parallel arrays of n entries, C strings and GValues respectively,
        // filled by the caller.
        return ptr(p, "g_object_new_with_properties", gtype, n, names, values);
    }

    // ------------------------------------------------------------------ GIO and memory

    static String filePeekPath(MemorySegment file, String p) throws aussomException {
        // Returns a copy of the path GLib keeps inside the GFile, with nothing for the caller to
        // free.
        return str(ptr(p, "g_file_peek_path", file));
    }

    static MemorySegment fileGetPath(MemorySegment file, String p) throws aussomException {
        // Returns the raw newly allocated C string, which the caller reads and then frees with
        // gfree.
        return ptr(p, "g_file_get_path", file);
    }

    static void gfree(MemorySegment mem, String p) throws aussomException {
        call(p, null, "g_free", mem);
    }

    static MemorySegment fileNewForPath(String path, Arena arena, String p) throws aussomException {
        // The path is copied to a temporary C string for the call only.
        return ptr(p, "g_file_new_for_path", path);
    }

    static MemorySegment themedIconNew(String name, Arena arena, String p) throws aussomException {
        return ptr(p, "g_themed_icon_new", name);
    }

    static MemorySegment fileIconNew(MemorySegment file, String p) throws aussomException {
        return ptr(p, "g_file_icon_new", file);
    }

    static MemorySegment cancellableNew(String p) throws aussomException {
        return ptr(p, "g_cancellable_new");
    }

    static void cancellableCancel(MemorySegment c, String p) throws aussomException {
        call(p, null, "g_cancellable_cancel", c);
    }

    static boolean cancellableIsCancelled(MemorySegment c, String p) throws aussomException {
        return i32(p, "g_cancellable_is_cancelled", c) != 0;
    }

    static AussomType bytesToBuffer(Environment env, MemorySegment bytes, String p) throws aussomException {
        try (Arena arena = Arena.ofConfined()) {
            // The gsize size out-parameter is read back as a 64-bit long.
            MemorySegment size = arena.allocate(ValueLayout.JAVA_LONG);
            MemorySegment data = ptr(p, "g_bytes_get_data", bytes, size);
            long n = size.get(ValueLayout.JAVA_LONG, 0);
            // An empty GBytes skips reinterpret, so the data pointer, which may be NULL then, is
            // never read; otherwise the bytes are copied into Java before the GBytes can be
            // released.
            return PanamaSupport.bytesToBuffer(env, n == 0 ? new byte[0] : data.reinterpret(n).toArray(ValueLayout.JAVA_BYTE));
        }
    }

    static void bytesUnref(MemorySegment bytes, String p) throws aussomException {
        call(p, null, "g_bytes_unref", bytes);
    }

    // ------------------------------------------------------------------ containers

    static long hashTableSize(MemorySegment t, String p) throws aussomException {
        // The guint size is widened unsigned.
        return Integer.toUnsignedLong(i32(p, "g_hash_table_size", t));
    }

    static MemorySegment hashTableLookup(MemorySegment t, MemorySegment key, String p) throws aussomException {
        return ptr(p, "g_hash_table_lookup", t, key);
    }

    static MemorySegment hashTableGetKeys(MemorySegment t, String p) throws aussomException {
        return ptr(p, "g_hash_table_get_keys", t);
    }

    static void hashTableUnref(MemorySegment t, String p) throws aussomException {
        call(p, null, "g_hash_table_unref", t);
    }

    static int listLength(MemorySegment l, String p) throws aussomException {
        return i32(p, "g_list_length", l);
    }

    static MemorySegment listNth(MemorySegment l, int n, String p) throws aussomException {
        // The index goes as an Integer, matching the guint parameter.
        return ptr(p, "g_list_nth_data", l, n);
    }

    static void listFree(MemorySegment l, String p) throws aussomException {
        call(p, null, "g_list_free", l);
    }

    static int slistLength(MemorySegment l, String p) throws aussomException {
        return i32(p, "g_slist_length", l);
    }

    static MemorySegment slistNth(MemorySegment l, int n, String p) throws aussomException {
        return ptr(p, "g_slist_nth_data", l, n);
    }

    static void slistFree(MemorySegment l, String p) throws aussomException {
        call(p, null, "g_slist_free", l);
    }

    /** GPtrArray{gpointer *pdata; guint len;}. */
    static long ptrArrayLength(MemorySegment a, String p) {
        // The guint len follows the pdata pointer, at offset 8 on a 64-bit platform; the segment
        // is widened just enough for that read and the length is widened unsigned.
        return Integer.toUnsignedLong(a.reinterpret(A.byteSize() + 4).get(ValueLayout.JAVA_INT, A.byteSize()));
    }

    static MemorySegment ptrArrayIndex(MemorySegment a, int i, String p) throws aussomException {
        long len = ptrArrayLength(a, p);
        // Bounds are checked in Java first, since the native array has no bounds of its own.
        if (i < 0 || i >= len) throw new aussomException(p + ": Index " + i + " out of range (length " + len + ").");
        // Reads pdata, sizes it to len pointers, then reads entry i; with len 3 on 64 bits that is
        // a 24-byte segment.
        return a.reinterpret(A.byteSize()).get(A, 0).reinterpret(A.byteSize() * len).getAtIndex(A, i);
    }

    static void ptrArrayUnref(MemorySegment a, String p) throws aussomException {
        call(p, null, "g_ptr_array_unref", a);
    }
}
