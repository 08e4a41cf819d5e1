/*
 * Exposes GLib and GObject operations to Aussom scripts as methods that each take the interpreter
 * environment and an argument list and return an Aussom value. Each method checks and unpacks its
 * arguments, calls a GLibSupport helper that does the native work on a MemorySegment, and wraps
 * the result as a PanamaNativeHandle, a GLibNativeValue, a GLibNativeGErrorOut or a plain Aussom
 * value. Native objects flow between calls as handles, and the caller decides when to release them
 * through the ref, unref, free and close methods. Timeout and idle callbacks are kept in a
 * retention table in GLibSupport, keyed by source id, until sourceRemove releases them.
 * Short-lived native buffers such as C strings and GValue arrays come from confined arenas that
 * close when the method returns.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.ValueLayout;
import java.util.ArrayList;

public class AussomGLib {
    public AussomType gerror(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The first argument must be an arena wrapper. The out-slot is allocated from that
        // caller-owned arena, so the slot lives exactly as long as the arena does.
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(0), "glib.gerror()");
        // The open check must come before allocate, because allocating from a closed arena would
        // fail with a less specific error.
        arena.ensureOpen("glib.gerror()");
        java.lang.foreign.MemorySegment segment = arena.getArena().allocate(ValueLayout.ADDRESS);
        // The slot is a single pointer that starts as NULL, so the native callee sees "no error
        // yet" and can store a new error pointer into it.
        segment.set(ValueLayout.ADDRESS, 0, java.lang.foreign.MemorySegment.NULL);
        return GLibNativeGErrorOut.wrap(env, segment, arena);
    }

    public AussomType ref(Environment env, ArrayList<AussomType> args) throws aussomException {
        // A missing or invalid handle is rejected here, before any reference count changes.
        java.lang.foreign.MemorySegment segment = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.ref()");
        // The optional second argument sets the type label on the returned handle, and it defaults
        // to "GObject*".
        String typeName = PanamaSupport.optionalStringArg(args, 1, "GObject*", "glib.ref()");
        // The retained segment gets a brand-new handle wrapper, so the input handle and the result
        // can be released separately.
        java.lang.foreign.MemorySegment retained = com.jalsalix.aussom.stdlib.GLibSupport.refObject(segment, "glib.ref()");
        return PanamaNativeHandle.wrap(env, retained, typeName);
    }

    public AussomType unref(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Unlike unrefOwned, this path does not check ownership, so it drops a reference from any
        // handle it is given.
        java.lang.foreign.MemorySegment segment = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.unref()");
        com.jalsalix.aussom.stdlib.GLibSupport.unrefObject(segment, "glib.unref()");
        return new com.aussom.types.AussomNull();
    }

    public AussomType unrefOwned(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The ownership check runs before the segment is read, so a borrowed handle fails here and
        // its reference count is never touched.
        com.jalsalix.aussom.stdlib.GLibSupport.requireOwnedHandle(args.get(0), "glib.unrefOwned()");
        java.lang.foreign.MemorySegment segment = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.unrefOwned()");
        com.jalsalix.aussom.stdlib.GLibSupport.unrefObject(segment, "glib.unrefOwned()");
        return new com.aussom.types.AussomNull();
    }

    public AussomType unrefIfOwned(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Borrowed handles and other values fall through to a quiet null result instead of raising
        // an error, which makes this the tolerant form of unrefOwned.
        if (com.jalsalix.aussom.stdlib.GLibSupport.isOwnedHandle(args.get(0))) {
            return unrefOwned(env, args);
        }
        return new com.aussom.types.AussomNull();
    }

    public AussomType clearOwnedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only owned handles pass this check, so the unchecked casts on the next two lines are
        // reached only after it succeeds.
        com.jalsalix.aussom.stdlib.GLibSupport.requireOwnedHandle(args.get(0), "glib.clearOwnedHandle()");
        AussomObject handleObj = (AussomObject) args.get(0);
        PanamaNativeHandle handle = (PanamaNativeHandle) handleObj.getExternObject();
        // The reference is dropped first. A replacement handle is then built around
        // MemorySegment.NULL with the same type name and ownership, and the caller keeps that in
        // place of the released pointer.
        com.jalsalix.aussom.stdlib.GLibSupport.unrefObject(handle.getSegment(), "glib.clearOwnedHandle()");
        return PanamaNativeHandle.wrap(env, java.lang.foreign.MemorySegment.NULL, handle.getTypeName(), handle.getOwnership(), true);
    }

    public AussomType throwIfGError(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Any value that is not a GLibNativeGErrorOut wrapper is rejected before the prefix is
        // parsed.
        GLibNativeGErrorOut errorOut = expectGErrorOut(args.get(0), "glib.throwIfGError()");
        // The prefix is read only when a second argument exists and is not null. An absent
        // argument, a null, or a non-empty string all lead to the same path below.
        String prefix = args.size() > 1 && !(args.get(1) instanceof AussomNull)
                ? PanamaSupport.optionalStringArg(args, 1, null, "glib.throwIfGError()")
                : null;

        // When no error is recorded, the call returns null and leaves the out-slot unchanged, so
        // it can be called after every fallible native call.
        if (!com.jalsalix.aussom.stdlib.GLibSupport.hasError(errorOut)) {
            return new com.aussom.types.AussomNull();
        }

        // The message, domain and code are copied into a Java snapshot before clear runs, because
        // clearing the slot discards the native error that those fields come from.
        com.jalsalix.aussom.stdlib.GLibSupport.ErrorSnapshot snapshot = com.jalsalix.aussom.stdlib.GLibSupport.snapshotError(errorOut, "glib.throwIfGError()");
        // Clearing before the throw leaves the out-slot reusable for the next native call, even
        // though the exception ends this script call.
        com.jalsalix.aussom.stdlib.GLibSupport.clear(errorOut, "glib.throwIfGError()");

        StringBuilder message = new StringBuilder();
        // An empty prefix is treated the same as a missing one. With prefix "load" the message
        // begins "load: ", and with "" it begins directly with the error text.
        if (prefix != null && !prefix.isEmpty()) {
            message.append(prefix).append(": ");
        }
        // For example, message "not found", domain 12 and code 1 give "not found [domain=12,
        // code=1]".
        message.append(snapshot.message)
                .append(" [domain=").append(snapshot.domain)
                .append(", code=").append(snapshot.code).append("]");
        throw new aussomException(message.toString());
    }

    public AussomType signalConnect(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.signalConnect()");
        // The signal name is read as an optional string with no default, so a missing value and an
        // empty one are both caught by the check below.
        String signalName = PanamaSupport.optionalStringArg(args, 1, null, "glib.signalConnect()");
        if (signalName == null || signalName.isEmpty()) {
            throw new aussomException("glib.signalConnect(): Signal name must not be empty.");
        }

        // The callback must be a native handle whose segment is the function pointer that GLib
        // will call.
        java.lang.foreign.MemorySegment callback = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(2), "glib.signalConnect()");
        // The user-data pointer is optional and becomes MemorySegment.NULL when no fourth argument
        // is given.
        java.lang.foreign.MemorySegment userData = args.size() > 3
                ? com.jalsalix.aussom.stdlib.GLibSupport.requirePointerSegment(args.get(3), "glib.signalConnect()", true)
                : java.lang.foreign.MemorySegment.NULL;
        // Connect flags default to 0 when the fifth argument is absent.
        int flags = args.size() > 4 ? expectIntArg(args.get(4), "glib.signalConnect()") : 0;
        // The handler id comes back as a long and is returned to the script as an int value, ready
        // to be passed to signalDisconnect.
        long handlerId = com.jalsalix.aussom.stdlib.GLibSupport.connectSignal(instance, signalName, callback, userData, flags, "glib.signalConnect()");
        return new com.aussom.types.AussomInt(handlerId);
    }

    public AussomType signalDisconnect(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.signalDisconnect()");
        // The handler id is read through expectIntArg, which narrows to int before it is widened
        // again into the long passed below.
        long handlerId = expectIntArg(args.get(1), "glib.signalDisconnect()");
        com.jalsalix.aussom.stdlib.GLibSupport.disconnectSignal(instance, handlerId, "glib.signalDisconnect()");
        return new com.aussom.types.AussomNull();
    }

    public AussomType getProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.getProperty()");
        String propertyName = PanamaSupport.optionalStringArg(args, 1, null, "glib.getProperty()");
        if (propertyName == null || propertyName.isEmpty()) {
            throw new aussomException("glib.getProperty(): Property name must not be empty.");
        }
        // The third argument names the value type to read and defaults to "pointer". The fourth
        // sets the handle type label for object results and defaults to "GObject*".
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.getProperty()");
        String wrapTypeName = PanamaSupport.optionalStringArg(args, 3, "GObject*", "glib.getProperty()");
        // Reading, converting and wrapping the property value are all done by GLibSupport, so this
        // method returns whatever Aussom value that helper builds.
        return com.jalsalix.aussom.stdlib.GLibSupport.getProperty(env, instance, propertyName, typeName, wrapTypeName, "glib.getProperty()");
    }

    public AussomType setProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.setProperty()");
        String propertyName = PanamaSupport.optionalStringArg(args, 1, null, "glib.setProperty()");
        if (propertyName == null || propertyName.isEmpty()) {
            throw new aussomException("glib.setProperty(): Property name must not be empty.");
        }
        // The raw Aussom value is passed on unconverted, and the type name on the next line
        // decides how GLibSupport turns it into a native value.
        AussomType value = args.get(2);
        String typeName = PanamaSupport.optionalStringArg(args, 3, "pointer", "glib.setProperty()");
        com.jalsalix.aussom.stdlib.GLibSupport.setProperty(instance, propertyName, value, typeName, "glib.setProperty()");
        return new com.aussom.types.AussomNull();
    }

    public AussomType bindProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment source = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.bindProperty()");
        String sourceProperty = PanamaSupport.optionalStringArg(args, 1, null, "glib.bindProperty()");
        java.lang.foreign.MemorySegment target = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(2), "glib.bindProperty()");
        String targetProperty = PanamaSupport.optionalStringArg(args, 3, null, "glib.bindProperty()");
        // Binding flags default to 0 when the fifth argument is absent.
        int flags = args.size() > 4 ? expectIntArg(args.get(4), "glib.bindProperty()") : 0;

        // The name checks run after both handles are resolved, so an invalid handle is reported
        // before an empty property name.
        if (sourceProperty == null || sourceProperty.isEmpty() || targetProperty == null || targetProperty.isEmpty()) {
            throw new aussomException("glib.bindProperty(): Property names must not be empty.");
        }

        java.lang.foreign.MemorySegment binding = com.jalsalix.aussom.stdlib.GLibSupport.bindProperty(source, sourceProperty, target, targetProperty, flags, "glib.bindProperty()");
        // The binding pointer is wrapped without an ownership argument, labelled "GBinding*".
        return PanamaNativeHandle.wrap(env, binding, "GBinding*");
    }

    public AussomType iterate(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Without an argument, or with null, the iteration does not block, so a script polling
        // loop never stalls waiting for events.
        boolean mayBlock = false;
        if (!args.isEmpty() && !(args.get(0) instanceof AussomNull)) {
            if (!(args.get(0) instanceof AussomBool)) {
                throw new aussomException("glib.iterate(): Expected bool or null argument.");
            }
            mayBlock = ((AussomBool) args.get(0)).getValue();
        }
        int dispatched = com.jalsalix.aussom.stdlib.GLibSupport.mainContextIterate(mayBlock, "glib.iterate()");
        // A nonzero count from the native iteration becomes true, which tells the script that at
        // least one source was dispatched on this pass.
        return new com.aussom.types.AussomBool(dispatched != 0);
    }

    public AussomType pending(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The result is returned as a plain bool, with no arguments read.
        return new com.aussom.types.AussomBool(com.jalsalix.aussom.stdlib.GLibSupport.mainContextPending("glib.pending()"));
    }

    public AussomType typeName(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.typeName()");
        // A null type name from the helper is returned as an Aussom null rather than an empty
        // string.
        String name = com.jalsalix.aussom.stdlib.GLibSupport.typeNameFromInstance(instance, "glib.typeName()");
        if (name == null) {
            return new com.aussom.types.AussomNull();
        }
        return new com.aussom.types.AussomString(name);
    }

    public AussomType timeoutAdd(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.timeoutAdd(): Expected int interval in milliseconds.");
        }
        // The interval is narrowed from the Aussom long to int, so only its low 32 bits reach
        // GLib.
        int interval = (int) ((AussomInt) args.get(0)).getValue();
        // The callback must be a NativeCallback wrapper, because its segment is the function
        // pointer the source will invoke.
        PanamaNativeCallback cb = requireCallback(args.get(1), "glib.timeoutAdd()");

        // The priority defaults to 0 when it is absent or null.
        int priority = 0;
        if (args.size() > 2 && !(args.get(2) instanceof AussomNull)) {
            if (!(args.get(2) instanceof AussomInt)) {
                throw new aussomException("glib.timeoutAdd(): Priority must be an int or null.");
            }
            priority = (int) ((AussomInt) args.get(2)).getValue();
        }

        int sourceId = com.jalsalix.aussom.stdlib.GLibSupport.timeoutAddFull(
                priority, interval, cb.getSegment("glib.timeoutAdd()"), "glib.timeoutAdd()");
        // The callback is retained under its source id so it stays reachable while GLib may still
        // call it. sourceRemove releases that entry.
        com.jalsalix.aussom.stdlib.GLibSupport.retainSource(sourceId, cb);
        return new AussomInt(sourceId);
    }

    public AussomType idleAdd(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeCallback cb = requireCallback(args.get(0), "glib.idleAdd()");

        // The idle priority defaults to 200 when it is absent or null, unlike timeoutAdd, which
        // defaults to 0.
        int priority = 200;
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            if (!(args.get(1) instanceof AussomInt)) {
                throw new aussomException("glib.idleAdd(): Priority must be an int or null.");
            }
            priority = (int) ((AussomInt) args.get(1)).getValue();
        }

        int sourceId = com.jalsalix.aussom.stdlib.GLibSupport.idleAddFull(
                priority, cb.getSegment("glib.idleAdd()"), "glib.idleAdd()");
        // As with timeoutAdd, the callback is retained by source id until sourceRemove releases
        // it.
        com.jalsalix.aussom.stdlib.GLibSupport.retainSource(sourceId, cb);
        return new AussomInt(sourceId);
    }

    public AussomType sourceRemove(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.sourceRemove(): Expected int source id.");
        }
        // The source id is narrowed to int to match the id type returned by timeoutAdd and
        // idleAdd.
        int sourceId = (int) ((AussomInt) args.get(0)).getValue();
        boolean removed = com.jalsalix.aussom.stdlib.GLibSupport.sourceRemove(sourceId, "glib.sourceRemove()");
        // The retention entry is released whatever the removal result was, so a source that was
        // already gone does not leave its callback held.
        com.jalsalix.aussom.stdlib.GLibSupport.releaseSource(sourceId);
        return new AussomBool(removed);
    }

    public AussomType retainedSourceCount(Environment env, ArrayList<AussomType> args) {
        // Reports how many callbacks are still held by source id, which lets scripts check that
        // each added source was later removed.
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.sourceRetentionSize());
    }

    // -------------------------------------------------------------------------
    // Variant constructors
    // -------------------------------------------------------------------------

    public AussomType variantNewBool(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only a real bool is accepted. Ints and other values are rejected rather than converted.
        if (!(args.get(0) instanceof AussomBool)) {
            throw new aussomException("glib.variantNewBool(): Expected bool.");
        }
        return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewBool(((AussomBool) args.get(0)).getValue()));
    }

    public AussomType variantNewInt32(Environment env, ArrayList<AussomType> args) throws aussomException {
        // requireIntArg narrows the Aussom long to int, so 4294967296 becomes 0 before it reaches
        // the int32 constructor.
        return wrapVariant(env,
                com.jalsalix.aussom.stdlib.GLibSupport.variantNewInt32(requireIntArg(args.get(0), "glib.variantNewInt32()")));
    }

    public AussomType variantNewInt64(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The full long is passed on unchanged, so the int64 variant keeps all 64 bits.
        return wrapVariant(env,
                com.jalsalix.aussom.stdlib.GLibSupport.variantNewInt64(requireLongArg(args.get(0), "glib.variantNewInt64()")));
    }

    public AussomType variantNewUint32(Environment env, ArrayList<AussomType> args) throws aussomException {
        long raw = requireLongArg(args.get(0), "glib.variantNewUint32()");
        // The accepted range is 0 to 4294967295. For example, 4294967295 passes and is cast below
        // to int -1, whose 32 bits are unchanged, while 4294967296 and -1 are rejected here.
        if (raw < 0 || raw > 0xFFFFFFFFL) {
            throw new aussomException("glib.variantNewUint32(): Value " + raw + " out of range.");
        }
        return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewUint32((int) raw));
    }

    public AussomType variantNewUint64(Environment env, ArrayList<AussomType> args) throws aussomException {
        // No range check is made here, and the signed long is handed over unchanged.
        return wrapVariant(env,
                com.jalsalix.aussom.stdlib.GLibSupport.variantNewUint64(requireLongArg(args.get(0), "glib.variantNewUint64()")));
    }

    public AussomType variantNewDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        double v;
        // Ints are also accepted and widened, so 3 becomes 3.0.
        if (args.get(0) instanceof AussomDouble) v = ((AussomDouble) args.get(0)).getValue();
        else if (args.get(0) instanceof AussomInt) v = (double) ((AussomInt) args.get(0)).getValue();
        else throw new aussomException("glib.variantNewDouble(): Expected numeric.");
        return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewDouble(v));
    }

    public AussomType variantNewString(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.variantNewString(): Expected string.");
        }
        String text = ((AussomString) args.get(0)).getValue();
        // The confined arena holds only the temporary native copy of the text and is closed once
        // the wrapper is built.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewString(text, arena));
        }
    }

    public AussomType variantNewTuple(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.variantNewTuple(): Expected list.");
        }
        // An empty list produces a zero-length child array and is passed on as it is.
        java.util.List<AussomType> items = ((AussomList) args.get(0)).getValue();
        java.lang.foreign.MemorySegment[] children = new java.lang.foreign.MemorySegment[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Every child is checked as a non-null variant handle before any native call, so one
            // bad item fails the whole tuple and nothing is built.
            children[i] = requireVariantSegment(items.get(i), "glib.variantNewTuple()");
        }
        // The arena holds only buffers needed during construction, and it closes when the wrapped
        // result is returned.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewTuple(children, arena));
        }
    }

    public AussomType variantNewStringArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.variantNewStringArray(): Expected list.");
        }
        java.util.List<AussomType> items = ((AussomList) args.get(0)).getValue();
        String[] strs = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Each item is type-checked while copying, so a non-string at any position fails
            // before the arena is opened.
            if (!(items.get(i) instanceof AussomString)) {
                throw new aussomException("glib.variantNewStringArray(): Items must be strings.");
            }
            strs[i] = ((AussomString) items.get(i)).getValue();
        }
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantNewStrv(strs, arena));
        }
    }

    public AussomType variantParse(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The type string is resolved before it is validated. The check below still throws for any
        // value that is neither null nor a string, so the null left here for such values is never
        // used.
        String type = args.get(0) instanceof AussomNull ? null :
                (args.get(0) instanceof AussomString ? ((AussomString) args.get(0)).getValue() : null);
        if (!(args.get(0) instanceof AussomNull) && !(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.variantParse(): TypeString must be a string or null.");
        }
        if (!(args.get(1) instanceof AussomString)) {
            throw new aussomException("glib.variantParse(): Text must be a string.");
        }
        String text = ((AussomString) args.get(1)).getValue();
        // The arena lives only for the parse call and closes after the result is wrapped.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantParse(type, text, arena, "glib.variantParse()"));
        }
    }

    // -------------------------------------------------------------------------
    // Variant accessors
    // -------------------------------------------------------------------------

    public AussomType variantGetType(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The type string is returned as an Aussom string, with the native handle checked for null
        // first.
        java.lang.foreign.MemorySegment v = requireVariantSegment(args.get(0), "glib.variantGetType()");
        return new AussomString(com.jalsalix.aussom.stdlib.GLibSupport.variantGetTypeString(v));
    }

    public AussomType variantGetBool(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomBool(com.jalsalix.aussom.stdlib.GLibSupport.variantGetBool(requireVariantSegment(args.get(0), "glib.variantGetBool()")));
    }

    public AussomType variantGetInt32(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.variantGetInt32(requireVariantSegment(args.get(0), "glib.variantGetInt32()")));
    }

    public AussomType variantGetInt64(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.variantGetInt64(requireVariantSegment(args.get(0), "glib.variantGetInt64()")));
    }

    public AussomType variantGetUint32(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The unsigned 32-bit value is returned as an Aussom int, which is a long, so values above
        // 2147483647 fit.
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.variantGetUint32(requireVariantSegment(args.get(0), "glib.variantGetUint32()")));
    }

    public AussomType variantGetUint64(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The unsigned 64-bit read is returned through an Aussom int, which holds a signed long.
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.variantGetUint64(requireVariantSegment(args.get(0), "glib.variantGetUint64()")));
    }

    public AussomType variantGetDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomDouble(com.jalsalix.aussom.stdlib.GLibSupport.variantGetDouble(requireVariantSegment(args.get(0), "glib.variantGetDouble()")));
    }

    public AussomType variantGetString(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment v = requireVariantSegment(args.get(0), "glib.variantGetString()");
        // The arena gives the helper scratch memory while reading the string, and it is freed once
        // the Java string is built.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            return new AussomString(com.jalsalix.aussom.stdlib.GLibSupport.variantGetString(v, arena));
        }
    }

    public AussomType variantNChildren(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The child count is returned as an Aussom int.
        return new AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.variantNChildren(requireVariantSegment(args.get(0), "glib.variantNChildren()")));
    }

    public AussomType variantGetChildValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment parent = requireVariantSegment(args.get(0), "glib.variantGetChildValue()");
        // The index is cast directly to AussomInt without the type check the other accessors use.
        long idx = ((AussomInt) args.get(1)).getValue();
        // The child is wrapped as an owned variant handle, like every other variant result in this
        // class.
        return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantGetChildValue(parent, idx));
    }

    // -------------------------------------------------------------------------
    // Variant lifecycle
    // -------------------------------------------------------------------------

    public AussomType variantRef(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment v = requireVariantSegment(args.get(0), "glib.variantRef()");
        // The extra reference gets its own owned wrapper, so the caller must later release both
        // the original and the new handle.
        return wrapVariant(env, com.jalsalix.aussom.stdlib.GLibSupport.variantRef(v));
    }

    public AussomType variantUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment v = requireVariantSegment(args.get(0), "glib.variantUnref()");
        // The handle wrapper itself is not reset, so the script holds a handle whose variant may
        // already be freed.
        com.jalsalix.aussom.stdlib.GLibSupport.variantUnref(v);
        return new com.aussom.types.AussomNull();
    }

    // -------------------------------------------------------------------------
    // g_signal_emitv signal emission
    // -------------------------------------------------------------------------

    // signalEmitByName: convenience wrapper that builds NativeGValue objects from
    // [token, value] pairs and emits the signal through signalEmitv.
    public AussomType signalEmitByName(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Validate the instance handle and signal name up front.
        com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.signalEmitByName()");
        ((AussomString) args.get(1)).getValue();

        if (!(args.get(2) instanceof AussomList)) {
            throw new aussomException("glib.signalEmitByName(): Expected list of [token, value] args.");
        }
        // Each element must itself be a two-element list holding a token string and a value.
        AussomList argPairs = (AussomList) args.get(2);

        String returnToken = null;
        // A return token is read only when the argument exists and is not null. It is passed on to
        // signalEmitv so the return value can be read back.
        if (args.size() > 3 && !(args.get(3) instanceof AussomNull)) {
            returnToken = ((AussomString) args.get(3)).getValue();
        }

        // Build list of NativeGValue objects from [token, value] pairs.
        AussomList gvalues = new AussomList();
        // The try wraps both building and emission so that the finally block closes every wrapper
        // added to gvalues, whether emission succeeds or throws.
        try {
            for (com.aussom.types.AussomType pair : argPairs.getValue()) {
                if (!(pair instanceof AussomList) || ((AussomList) pair).size() != 2) {
                    throw new aussomException("glib.signalEmitByName(): Each arg must be a [token, value] pair.");
                }
                AussomType tokenAt = ((AussomList) pair).getValue().get(0);
                AussomType valueAt = ((AussomList) pair).getValue().get(1);
                if (!(tokenAt instanceof AussomString)) {
                    throw new aussomException("glib.signalEmitByName(): First element of each pair must be a token string.");
                }
                String token = ((AussomString) tokenAt).getValue();
                // The token decides the GValue type of the new wrapper, and setValue then stores
                // the script value in it.
                com.aussom.types.AussomType gv = GLibNativeValue.wrap(env, token);
                GLibNativeValue gvExt = (GLibNativeValue)((com.aussom.types.AussomObject) gv).getExternObject();
                java.util.ArrayList<com.aussom.types.AussomType> setArgs = new java.util.ArrayList<>();
                setArgs.add(valueAt);
                gvExt.setValue(env, setArgs);
                // The wrapper is added only after setValue succeeds, so the finally block closes
                // only fully built values.
                gvalues.add(gv);
            }

            // Call signalEmitv with the wrapped NativeGValue list.
            java.util.ArrayList<com.aussom.types.AussomType> emitArgs = new java.util.ArrayList<>();
            // The instance and name are passed on unchanged, and signalEmitv checks them again on
            // its own.
            emitArgs.add(args.get(0));
            emitArgs.add(args.get(1));
            emitArgs.add(gvalues);
            if (returnToken != null) {
                emitArgs.add(new com.aussom.types.AussomString(returnToken));
            }
            // The return is computed before the finally block runs, so signalEmitv has finished
            // copying every GValue segment before any wrapper is closed.
            return signalEmitv(env, emitArgs);

        } finally {
            // Close all the temp NativeValue wrappers.
            for (com.aussom.types.AussomType v : gvalues.getValue()) {
                GLibNativeValue gvExt = (GLibNativeValue)((com.aussom.types.AussomObject) v).getExternObject();
                ArrayList<com.aussom.types.AussomType> none = new ArrayList<>();
                // Each wrapper gets an empty argument list because close takes script-style
                // arguments and needs none here.
                gvExt.close(env, none);
            }
        }
    }

    public AussomType signalEmitv(Environment env, ArrayList<AussomType> args) throws aussomException {
        // args: instance, signalName, nativeValueList, returnTokenOrNull
        java.lang.foreign.MemorySegment instance = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.signalEmitv()");
        // The name is cast without a type check, so a non-string argument fails here as a
        // ClassCastException rather than an aussomException.
        String name = ((AussomString) args.get(1)).getValue();
        if (name == null || name.isEmpty()) {
            throw new aussomException("glib.signalEmitv(): Signal name must not be empty.");
        }
        if (!(args.get(2) instanceof AussomList)) {
            throw new aussomException("glib.signalEmitv(): Expected list of NativeGValue args.");
        }
        AussomList argValues = (AussomList) args.get(2);
        String returnToken = null;
        // A non-null return token must be a string, and it is used below to start and read the
        // return GValue.
        if (args.size() > 3 && !(args.get(3) instanceof AussomNull)) {
            if (!(args.get(3) instanceof AussomString)) {
                throw new aussomException("glib.signalEmitv(): Return token must be a string or null.");
            }
            returnToken = ((AussomString) args.get(3)).getValue();
        }

        // Every native buffer in this method, including the detail quark string, the GValue array
        // and the return slot, comes from this confined arena and is freed when the method exits.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            // Parse detail from signal name if "changed::prop" format.
            String signalName = name;
            int detailQuark = 0;
            // Only the first "::" splits the name. For example, "notify::title" gives sep 6,
            // signal name "notify" and detail "title", while a name without "::" keeps detail
            // quark 0.
            int sep = name.indexOf("::");
            if (sep >= 0) {
                signalName = name.substring(0, sep);
                String detail = name.substring(sep + 2);
                detailQuark = com.jalsalix.aussom.stdlib.GLibSupport.quarkFromString(detail, arena, "glib.signalEmitv()");
            }

            // The signal id is looked up against the instance's runtime type, so signals are
            // resolved on the object's real class.
            long gType = com.jalsalix.aussom.stdlib.GLibSupport.typeFromInstance(instance, "glib.signalEmitv()");
            int signalId = com.jalsalix.aussom.stdlib.GLibSupport.signalLookup(signalName, gType, arena, "glib.signalEmitv()");

            // Build GValue array: instance at index 0, then args.
            int argCount = argValues.size();
            // g_signal_emitv expects the instance as the first GValue, so the array has one more
            // slot than there are script arguments. With 2 arguments and a 24-byte element, arr is
            // 72 bytes.
            int total = argCount + 1;
            long elementSize = com.jalsalix.aussom.stdlib.GLibSupport.gvalueLayout().byteSize();
            java.lang.foreign.MemorySegment arr = arena.allocate(elementSize * total);

            // Instance value at index 0.
            java.lang.foreign.MemorySegment instanceSlot = arr.asSlice(0, elementSize);
            // The instance slot is started as an object GValue before it is written, because a
            // GValue must be started with a type before it can hold a value.
            com.jalsalix.aussom.stdlib.GLibSupport.initGValueExt(instanceSlot, "object", arena, "glib.signalEmitv()");
            // The raw instance segment gets a temporary "GObject*" wrapper only so writeGValue can
            // take it as a handle.
            com.jalsalix.aussom.stdlib.GLibSupport.writeGValue(instanceSlot, "object", PanamaNativeHandle.wrap(env, instance, "GObject*"),
                    arena, "glib.signalEmitv()");

            // Copy each NativeGValue arg's segment into the arr.
            for (int i = 0; i < argCount; i++) {
                com.aussom.types.AussomType v = argValues.getValue().get(i);
                // Every argument must wrap a GLibNativeValue. Any other object stops emission
                // before the native call.
                if (!(v instanceof com.aussom.types.AussomObject) ||
                        !(((com.aussom.types.AussomObject) v).getExternObject() instanceof GLibNativeValue)) {
                    // The instance slot already holds a reference; it is released before throwing.
                    com.jalsalix.aussom.stdlib.GLibSupport.unsetGValueExt(instanceSlot, "glib.signalEmitv()");
                    throw new aussomException("glib.signalEmitv(): Args must be NativeGValue objects.");
                }
                GLibNativeValue gv = (GLibNativeValue) ((com.aussom.types.AussomObject) v).getExternObject();
                java.lang.foreign.MemorySegment src = gv.getSegment();
                // The argument's GValue bytes are copied into slot i+1. With a 24-byte element,
                // argument 0 lands at offset 24 and argument 1 at offset 48.
                arr.asSlice((i + 1) * elementSize, elementSize).copyFrom(src);
            }

            // Allocate and init return GValue if returnToken is set.
            java.lang.foreign.MemorySegment returnSlot = java.lang.foreign.MemorySegment.NULL;
            if (returnToken != null) {
                returnSlot = arena.allocate(com.jalsalix.aussom.stdlib.GLibSupport.gvalueLayout());
                // The return slot is started with the token type before emission, so the signal
                // can store a value of that type in it.
                com.jalsalix.aussom.stdlib.GLibSupport.initGValueExt(returnSlot, returnToken, arena, "glib.signalEmitv()");
            }

            try {
                com.jalsalix.aussom.stdlib.GLibSupport.signalEmitv(instance, signalId, detailQuark, arr, returnSlot, "glib.signalEmitv()");

                if (returnToken != null) {
                    // The return GValue is read with "GObject*" as the handle type label, and it
                    // is unset once it has been converted to an Aussom value.
                    AussomType ret = com.jalsalix.aussom.stdlib.GLibSupport.readGValue(env, returnSlot, returnToken, "GObject*", "glib.signalEmitv()");
                    com.jalsalix.aussom.stdlib.GLibSupport.unsetGValueExt(returnSlot, "glib.signalEmitv()");
                    return ret;
                }
                return new AussomNull();
            } finally {
                // Unset the instance slot; failures here are ignored. Arg slots are
                // left to the caller-managed NativeGValue objects.
                try {
                    // The unset in finally runs after success and after an emission error alike. A
                    // failure here is swallowed so it cannot hide the exception or result already
                    // on its way out.
                    com.jalsalix.aussom.stdlib.GLibSupport.unsetGValueExt(instanceSlot, "glib.signalEmitv()");
                } catch (Throwable ignored) {}
            }
        }
    }

    // -------------------------------------------------------------------------
    // g_object_new_with_properties
    // -------------------------------------------------------------------------

    public AussomType objectNewWithProperties(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The first argument is cast to a string without a type check, and "*" is added to it to
        // make the handle label of the result.
        String typeName = ((AussomString) args.get(0)).getValue();

        // args[1]: map of propName → [token, value]  (AussomMap or null)
        AussomMap props = null;
        // The property map is optional. Absent or null means the object is created with no
        // properties.
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            if (!(args.get(1) instanceof AussomMap)) {
                throw new aussomException("glib.objectNewWithProperties(): Properties must be a map or null.");
            }
            props = (AussomMap) args.get(1);
        }

        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            long gType = com.jalsalix.aussom.stdlib.GLibSupport.resolveGTypeByNameExt(typeName, arena, "glib.objectNewWithProperties()");
            // count sets the length of both the names and values arrays, and slot i in each array
            // refers to the same property.
            int count = (props == null) ? 0 : props.getValue().size();

            java.lang.foreign.MemorySegment names = java.lang.foreign.MemorySegment.NULL;
            java.lang.foreign.MemorySegment values = java.lang.foreign.MemorySegment.NULL;

            // Every GLibNativeValue built for a property is recorded here so the finally block can
            // close it, whether creation succeeds or fails.
            java.util.ArrayList<GLibNativeValue> owned = new java.util.ArrayList<>();

            try {
                // With no properties, both arrays stay MemorySegment.NULL and count 0 is passed to
                // the native call.
                if (count > 0) {
                    java.lang.foreign.AddressLayout addressLayout = java.lang.foreign.ValueLayout.ADDRESS;
                    long ptrSize = addressLayout.byteSize();
                    long gvSize  = com.jalsalix.aussom.stdlib.GLibSupport.gvalueLayout().byteSize();

                    // names holds one pointer per property, and values holds the GValues
                    // themselves inline, each gvSize bytes long.
                    names  = arena.allocate(ptrSize * count);
                    values = arena.allocate(gvSize  * count);

                    int i = 0;
                    // The map's iteration order sets the index i, so names and values are filled
                    // in the same order and stay aligned.
                    for (java.util.Map.Entry<String, AussomType> e : props.getValue().entrySet()) {
                        String propName = e.getKey();
                        AussomType pairAt = e.getValue();
                        // Each map value must be a two-element list. The token string is then read
                        // from it with an unchecked cast.
                        if (!(pairAt instanceof AussomList) || ((AussomList) pairAt).size() != 2) {
                            throw new aussomException(
                                    "glib.objectNewWithProperties(): Each property value must be a [token, value] pair.");
                        }
                        String token = ((AussomString) ((AussomList) pairAt).getValue().get(0)).getValue();
                        AussomType propValue = ((AussomList) pairAt).getValue().get(1);

                        // name slot: pointer to name string
                        names.set(addressLayout, ptrSize * i, arena.allocateFrom(propName));

                        // values slot: inline GValue
                        com.aussom.types.AussomType gv = GLibNativeValue.wrap(env, token);
                        GLibNativeValue gvExt = (GLibNativeValue) ((com.aussom.types.AussomObject) gv).getExternObject();
                        // The wrapper is recorded before setValue, so it is closed in finally even
                        // if setting the value throws.
                        owned.add(gvExt);

                        java.util.ArrayList<com.aussom.types.AussomType> setArgs = new java.util.ArrayList<>();
                        setArgs.add(propValue);
                        gvExt.setValue(env, setArgs);

                        // The filled GValue is copied by bytes into slot i, and the copy stays
                        // valid after the wrapper is closed in finally.
                        values.asSlice(gvSize * i, gvSize).copyFrom(gvExt.getSegment());
                        i++;
                    }
                }

                java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.objectNewWithProperties(
                        gType, count, names, values, "glib.objectNewWithProperties()");

                // A null or NULL result is turned into a script error naming the requested type.
                if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
                    throw new aussomException("glib.objectNewWithProperties(): g_object_new_with_properties returned null for type '" + typeName + "'.");
                }
                // The new object is wrapped as owned under the type name plus "*". For example,
                // type "MyWidget" gives label "MyWidget*".
                return PanamaNativeHandle.wrap(env, raw, typeName + "*", "owned", false);

            } finally {
                // The temporary value wrappers are closed only after the native constructor
                // returns, because until then the values array copies are being read.
                for (GLibNativeValue gv : owned) {
                    gv.close(env, new java.util.ArrayList<>());
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // GFile helpers
    // -------------------------------------------------------------------------

    public AussomType filePath(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment file = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.filePath()");
        // The peeked path string is returned as it is, and this method frees nothing. A null path
        // becomes an Aussom null.
        String path = com.jalsalix.aussom.stdlib.GLibSupport.filePeekPath(file, "glib.filePath()");
        return (path == null) ? new AussomNull() : new AussomString(path);
    }

    public AussomType fileOwnedPath(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment file = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(args.get(0), "glib.fileOwnedPath()");
        // Unlike filePath, this result is a native buffer that this method must free after copying
        // it.
        java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.fileGetPath(file, "glib.fileOwnedPath()");
        if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
            return new AussomNull();
        }
        // The buffer is freed on both the success path and the failure path of the C-string read,
        // so a read error does not leave it allocated.
        try {
            String out = com.jalsalix.aussom.stdlib.PanamaSupport.readCString(raw);
            com.jalsalix.aussom.stdlib.GLibSupport.gfree(raw, "glib.fileOwnedPath()");
            return new AussomString(out);
        } catch (aussomException ex) {
            com.jalsalix.aussom.stdlib.GLibSupport.gfree(raw, "glib.fileOwnedPath()");
            throw ex;
        }
    }

    public AussomType fileNewForPath(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.fileNewForPath(): Expected string path.");
        }
        String path = ((AussomString) args.get(0)).getValue();
        // The arena holds only the temporary C copy of the path for the duration of the native
        // call.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.fileNewForPath(path, arena, "glib.fileNewForPath()");
            if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
                throw new aussomException("glib.fileNewForPath(): g_file_new_for_path returned null.");
            }
            // The new GFile is wrapped as owned, so the script must release it later.
            return PanamaNativeHandle.wrap(env, raw, "GFile*", "owned", false);
        }
    }

    // Generic g_free for any owned GLib-allocated string or buffer.
    public AussomType free(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType v = args.get(0);
        // A null argument is a no-op, so scripts can pass a result that may be absent straight to
        // free.
        if (v instanceof AussomNull) return new AussomNull();
        // Any pointer-like value is accepted, and the last argument true is passed to the pointer
        // check.
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requirePointerSegment(v, "glib.free()", true);
        com.jalsalix.aussom.stdlib.GLibSupport.gfree(seg, "glib.free()");
        return new AussomNull();
    }

    // -------------------------------------------------------------------------
    // GCancellable
    // -------------------------------------------------------------------------

    public AussomType cancellableNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The new cancellable is created with no arguments, and a NULL result becomes a script
        // error.
        java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.cancellableNew("glib.cancellableNew()");
        if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
            throw new aussomException("glib.cancellableNew(): g_cancellable_new returned null.");
        }
        // The cancellable is returned as owned, so the script releases it with an unref call.
        return PanamaNativeHandle.wrap(env, raw, "GCancellable*",
                "owned", false);
    }

    public AussomType cancellableCancel(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.cancellableCancel()");
        // Cancelling acts on the native object only, and the handle stays valid afterwards.
        com.jalsalix.aussom.stdlib.GLibSupport.cancellableCancel(seg, "glib.cancellableCancel()");
        return new com.aussom.types.AussomNull();
    }

    public AussomType cancellableIsCancelled(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.cancellableIsCancelled()");
        // The cancelled state is read live from the native object each time this is called.
        return new com.aussom.types.AussomBool(
                com.jalsalix.aussom.stdlib.GLibSupport.cancellableIsCancelled(seg, "glib.cancellableIsCancelled()"));
    }

    // -------------------------------------------------------------------------
    // GHashTable
    // -------------------------------------------------------------------------

    public AussomType hashTableSize(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.hashTableSize()");
        // The size is returned as an Aussom int.
        return new com.aussom.types.AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.hashTableSize(seg, "glib.hashTableSize()"));
    }

    public AussomType hashTableLookup(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment table = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.hashTableLookup()");
        // The key is any pointer value, and the third argument sets the handle type label of the
        // result, defaulting to "pointer".
        java.lang.foreign.MemorySegment key = com.jalsalix.aussom.stdlib.GLibSupport.requirePointerSegment(
                args.get(1), "glib.hashTableLookup()", true);
        String wrapType = com.jalsalix.aussom.stdlib.PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.hashTableLookup()");
        // The looked-up value segment is wrapped as it is, so a missing key produces a handle
        // around whatever the helper returns.
        java.lang.foreign.MemorySegment value = com.jalsalix.aussom.stdlib.GLibSupport.hashTableLookup(table, key, "glib.hashTableLookup()");
        return PanamaNativeHandle.wrap(env, value, wrapType);
    }

    public AussomType hashTableKeys(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment table = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.hashTableKeys()");
        // wrapType labels every key handle in the result, defaulting to "pointer".
        String wrapType = com.jalsalix.aussom.stdlib.PanamaSupport.optionalStringArg(args, 1, "pointer", "glib.hashTableKeys()");

        java.lang.foreign.MemorySegment keys = com.jalsalix.aussom.stdlib.GLibSupport.hashTableGetKeys(table, "glib.hashTableKeys()");
        // A null key list means an empty table, and an empty Aussom list is returned without any
        // list free.
        if (keys == null || keys.equals(java.lang.foreign.MemorySegment.NULL)) {
            return new com.aussom.types.AussomList();
        }

        int len = com.jalsalix.aussom.stdlib.GLibSupport.listLength(keys, "glib.hashTableKeys()");
        AussomList out = new AussomList();
        // Each key is read by index, so the walk visits keys 0 through len-1 in list order.
        for (int i = 0; i < len; i++) {
            java.lang.foreign.MemorySegment ptr = com.jalsalix.aussom.stdlib.GLibSupport.listNth(keys, i, "glib.hashTableKeys()");
            out.add(PanamaNativeHandle.wrap(env, ptr, wrapType));
        }

        // Only the list is freed after the walk, and the key pointers it held are left alone.
        com.jalsalix.aussom.stdlib.GLibSupport.listFree(keys, "glib.hashTableKeys()");
        return out;
    }

    public AussomType hashTableUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.hashTableUnref()");
        // The table is released through the hash-table unref helper, and the handle wrapper is not
        // changed.
        com.jalsalix.aussom.stdlib.GLibSupport.hashTableUnref(seg, "glib.hashTableUnref()");
        return new com.aussom.types.AussomNull();
    }

    // -------------------------------------------------------------------------
    // GPtrArray
    // -------------------------------------------------------------------------

    public AussomType ptrArrayLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.ptrArrayLength()");
        // The array length is returned as an Aussom int.
        return new com.aussom.types.AussomInt(com.jalsalix.aussom.stdlib.GLibSupport.ptrArrayLength(seg, "glib.ptrArrayLength()"));
    }

    public AussomType ptrArrayIndex(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.ptrArrayIndex()");
        if (!(args.get(1) instanceof com.aussom.types.AussomInt)) {
            throw new aussomException("glib.ptrArrayIndex(): Expected int index.");
        }
        // The index is narrowed to int, and bounds are left to the native helper.
        int idx = (int) ((com.aussom.types.AussomInt) args.get(1)).getValue();
        // wt sets the handle type label of the element, defaulting to "pointer".
        String wt = com.jalsalix.aussom.stdlib.PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.ptrArrayIndex()");
        java.lang.foreign.MemorySegment ptr = com.jalsalix.aussom.stdlib.GLibSupport.ptrArrayIndex(seg, idx, "glib.ptrArrayIndex()");
        return PanamaNativeHandle.wrap(env, ptr, wt);
    }

    public AussomType ptrArrayUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment seg = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.ptrArrayUnref()");
        // The pointer array is released through its helper, and the handle wrapper is not changed.
        com.jalsalix.aussom.stdlib.GLibSupport.ptrArrayUnref(seg, "glib.ptrArrayUnref()");
        return new com.aussom.types.AussomNull();
    }

    // -------------------------------------------------------------------------
    // GIcon / GThemedIcon / GFileIcon
    // -------------------------------------------------------------------------

    public AussomType themedIconNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof com.aussom.types.AussomString)) {
            throw new aussomException("glib.themedIconNew(): Expected string icon name.");
        }
        String name = ((com.aussom.types.AussomString) args.get(0)).getValue();
        // The arena holds only the temporary C copy of the icon name.
        try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
            java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.themedIconNew(name, arena, "glib.themedIconNew()");
            if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
                throw new aussomException("glib.themedIconNew(): g_themed_icon_new returned null.");
            }
            // The themed icon is returned as an owned handle labelled "GThemedIcon*".
            return PanamaNativeHandle.wrap(env, raw, "GThemedIcon*",
                    "owned", false);
        }
    }

    public AussomType fileIconNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment file = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.fileIconNew()");
        // The file handle is passed by pointer, and the new icon is a separate object from it.
        java.lang.foreign.MemorySegment raw = com.jalsalix.aussom.stdlib.GLibSupport.fileIconNew(file, "glib.fileIconNew()");
        if (raw == null || raw.equals(java.lang.foreign.MemorySegment.NULL)) {
            throw new aussomException("glib.fileIconNew(): g_file_icon_new returned null.");
        }
        // The file icon is returned as an owned handle labelled "GFileIcon*".
        return PanamaNativeHandle.wrap(env, raw, "GFileIcon*",
                "owned", false);
    }

    /**
     * Shared check for every variant accessor and constructor input. It requires a NativeHandle
     * wrapper and returns its segment.
     */
    private java.lang.foreign.MemorySegment requireVariantSegment(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof com.aussom.types.AussomObject) ||
                !(((com.aussom.types.AussomObject) value).getExternObject() instanceof PanamaNativeHandle)) {
            throw new aussomException(prefix + ": Expected NativeHandle (GVariant*).");
        }
        java.lang.foreign.MemorySegment seg =
                ((PanamaNativeHandle) ((com.aussom.types.AussomObject) value).getExternObject()).getSegment();
        // A handle holding NULL is rejected here, so no native variant call ever receives a null
        // pointer.
        if (seg == null || seg.equals(java.lang.foreign.MemorySegment.NULL)) {
            throw new aussomException(prefix + ": GVariant handle is null.");
        }
        return seg;
    }

    // Wrap a GVariant segment as an owned NativeHandle<GVariant*>.
    private AussomType wrapVariant(Environment env, java.lang.foreign.MemorySegment seg) throws aussomException {
        // Every variant result is marked owned, so the script is responsible for calling
        // variantUnref on it.
        return PanamaNativeHandle.wrap(env, seg, "GVariant*",
                "owned", false);
    }

    /**
     * Narrows the Aussom long to int, keeping only the low 32 bits. For example, 4294967297
     * becomes 1.
     */
    private int requireIntArg(com.aussom.types.AussomType value, String prefix) throws aussomException {
        if (!(value instanceof com.aussom.types.AussomInt)) {
            throw new aussomException(prefix + ": Expected int.");
        }
        return (int) ((com.aussom.types.AussomInt) value).getValue();
    }

    /**
     * Same type check as requireIntArg, but keeps the full long, for 64-bit and range-checked
     * callers.
     */
    private long requireLongArg(com.aussom.types.AussomType value, String prefix) throws aussomException {
        if (!(value instanceof com.aussom.types.AussomInt)) {
            throw new aussomException(prefix + ": Expected int.");
        }
        return ((com.aussom.types.AussomInt) value).getValue();
    }

    /**
     * Accepts only an object whose extern object is a NativeCallback, because its segment is the
     * function pointer a source will invoke.
     */
    private PanamaNativeCallback requireCallback(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomObject) || !(((AussomObject) value).getExternObject() instanceof PanamaNativeCallback)) {
            throw new aussomException(prefix + ": Expected NativeCallback argument.");
        }
        return (PanamaNativeCallback) ((AussomObject) value).getExternObject();
    }

    // -------------------------------------------------------------------------
    // GValue / GError
    // -------------------------------------------------------------------------

    public AussomType valueNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The token is cast without a type check, and an empty token is rejected before a value is
        // created.
        String token = ((AussomString) args.get(0)).getValue();
        if (token == null || token.isEmpty()) {
            throw new aussomException("glib.valueNew(): Token must not be empty.");
        }
        // The returned wrapper owns its GValue, and callers such as signalEmitByName close it when
        // done.
        return GLibNativeValue.wrap(env, token);
    }

    public AussomType errorDomainName(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.errorDomainName(): Expected int domain quark.");
        }
        // The domain quark is read as a long, matching the domain number shown by throwIfGError.
        long quark = ((AussomInt) args.get(0)).getValue();
        // An unknown quark comes back as a null name, which is returned as an Aussom null.
        String name = com.jalsalix.aussom.stdlib.GLibSupport.errorDomainName(quark, "glib.errorDomainName()");
        if (name == null) {
            return new AussomNull();
        }
        return new AussomString(name);
    }

    // -------------------------------------------------------------------------
    // GBytes
    // -------------------------------------------------------------------------

    public AussomType bytesToBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment bytes = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.bytesToBuffer()");
        // Converting the GBytes into a buffer value is done entirely by GLibSupport, whose result
        // is returned unchanged.
        return com.jalsalix.aussom.stdlib.GLibSupport.bytesToBuffer(env, bytes, "glib.bytesToBuffer()");
    }

    public AussomType bytesUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment bytes = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.bytesUnref()");
        // The bytes object is released, and the handle wrapper is not changed.
        com.jalsalix.aussom.stdlib.GLibSupport.bytesUnref(bytes, "glib.bytesUnref()");
        return new AussomNull();
    }

    // -------------------------------------------------------------------------
    // GList / GSList helpers
    // -------------------------------------------------------------------------

    public AussomType listLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.listLength()");
        // The length is returned as an Aussom int.
        return new com.aussom.types.AussomInt(
                com.jalsalix.aussom.stdlib.GLibSupport.listLength(list, "glib.listLength()"));
    }

    public AussomType listNth(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.listNth()");
        // The index is narrowed to int by expectIntArg.
        int index = expectIntArg(args.get(1), "glib.listNth()");
        // The third argument labels the element handle and defaults to "pointer".
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.listNth()");
        return PanamaNativeHandle.wrap(env,
                com.jalsalix.aussom.stdlib.GLibSupport.listNth(list, index, "glib.listNth()"), typeName);
    }

    public AussomType listFree(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.listFree()");
        // The list is freed through its helper, and the element pointers it held are not touched
        // here.
        com.jalsalix.aussom.stdlib.GLibSupport.listFree(list, "glib.listFree()");
        return new AussomNull();
    }

    public AussomType slistLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.slistLength()");
        // The singly-linked list length is returned as an Aussom int.
        return new com.aussom.types.AussomInt(
                com.jalsalix.aussom.stdlib.GLibSupport.slistLength(list, "glib.slistLength()"));
    }

    public AussomType slistNth(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.slistNth()");
        // The index is narrowed to int, as in listNth.
        int index = expectIntArg(args.get(1), "glib.slistNth()");
        // The third argument labels the element handle and defaults to "pointer".
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.slistNth()");
        return PanamaNativeHandle.wrap(env,
                com.jalsalix.aussom.stdlib.GLibSupport.slistNth(list, index, "glib.slistNth()"), typeName);
    }

    public AussomType slistFree(Environment env, ArrayList<AussomType> args) throws aussomException {
        java.lang.foreign.MemorySegment list = com.jalsalix.aussom.stdlib.GLibSupport.requireHandleSegment(
                args.get(0), "glib.slistFree()");
        // The singly-linked list is freed through its helper, and the elements are not touched
        // here.
        com.jalsalix.aussom.stdlib.GLibSupport.slistFree(list, "glib.slistFree()");
        return new AussomNull();
    }

    /**
     * Unpacks the error out-slot wrapper made by gerror, and rejects any other value with a
     * message naming the calling method.
     */
    private GLibNativeGErrorOut expectGErrorOut(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomObject) || !(((AussomObject) value).getExternObject() instanceof GLibNativeGErrorOut)) {
            throw new aussomException(prefix + ": Expected NativeGErrorOut object.");
        }
        return (GLibNativeGErrorOut) ((AussomObject) value).getExternObject();
    }

    /**
     * Narrows the Aussom long to int, so a handler id, flag or index above 32 bits keeps only its
     * low bits. For example, 4294967298 becomes 2.
     */
    private int expectIntArg(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException(prefix + ": Expected int argument.");
        }
        return (int) ((AussomInt) value).getValue();
    }
}
