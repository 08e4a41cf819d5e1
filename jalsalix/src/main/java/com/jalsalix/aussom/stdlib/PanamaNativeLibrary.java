/*
 * Exposes a loaded native library to Aussom scripts as a NativeLibrary object. The static factory
 * fills in the linker, symbol lookup, arena and library name on the extern object that the engine
 * creates. bind resolves a symbol by name and turns it, together with a NativeFunctionType, into a
 * callable NativeFunction. Variadic types receive the linker and raw symbol address instead of a
 * prebuilt handle, while fixed types get a downcall handle here. hasSymbol and name answer queries
 * without linking anything, and the callback registry is created on first request.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;

/**
 * Panama Native Library.
 */
public class PanamaNativeLibrary {
    private Linker linker;
    private SymbolLookup lookup;
    private Arena owningArena;
    private String libraryName;
    private PanamaCallbackRegistry callbackRegistry;

    /**
     * Creates the registry on the first call and returns that same instance on every later call.
     */
    public PanamaCallbackRegistry callbackRegistry() {
        if (callbackRegistry == null) {
            callbackRegistry = new PanamaCallbackRegistry();
        }

        return callbackRegistry;
    }

    /**
     * The engine constructs both the script object and its PanamaNativeLibrary extern object, and
     * this method then sets the private fields. bind and hasSymbol rely on lookup and linker
     * having been set here.
     */
    public static AussomType wrap(Environment env, Linker linker, SymbolLookup lookup, Arena owningArena, String libraryName) throws aussomException {
        AussomObject obj = env.getEngine().instantiateObject("NativeLibrary");
        PanamaNativeLibrary wrapper = (PanamaNativeLibrary) obj.getExternObject();
        wrapper.linker = linker;
        wrapper.lookup = lookup;
        wrapper.owningArena = owningArena;
        wrapper.libraryName = libraryName;
        return obj;
    }

    /**
     * Builds the exception as a value instead of throwing it, so the caller can hand it back to
     * the script.
     */
    public static AussomType error(String message) {
        return new AussomException(message);
    }

    /**
     * Expects a string symbol name as the first argument and a NativeFunctionType script object as
     * the second; the second is checked before any lookup happens.
     */
    public AussomType bind(Environment env, ArrayList<AussomType> args) throws aussomException {
        String symbolName = ((AussomString) args.get(0)).getValue();

        if (!(args.get(1) instanceof AussomObject) || !(((AussomObject) args.get(1)).getExternObject() instanceof PanamaFunctionType)) {
            throw new aussomException("NativeLibrary.bind(): Expected NativeFunctionType as second argument.");
        }

        PanamaFunctionType functionType = (PanamaFunctionType) ((AussomObject) args.get(1)).getExternObject();

        try {
            // A missing symbol becomes an IllegalArgumentException, which the Throwable handler
            // below reports as "NativeLibrary.bind(): Symbol 'x' not found.".
            MemorySegment symbolSeg = lookup.find(symbolName)
                .orElseThrow(() -> new IllegalArgumentException("Symbol '" + symbolName + "' not found."));

            if (functionType.isVariadic()) {
                return PanamaNativeFunction.wrapVariadic(env, symbolName, functionType, linker, symbolSeg);
            }

            MethodHandle handle = linker.downcallHandle(symbolSeg, functionType.toFunctionDescriptor());
            return PanamaNativeFunction.wrap(env, symbolName, functionType, handle);
        } catch (IllegalCallerException e) {
            throw new aussomException("NativeLibrary.bind(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED or package the jar with Enable-Native-Access: ALL-UNNAMED.");
        } catch (Throwable t) {
            throw new aussomException("NativeLibrary.bind(): " + t.getMessage());
        }
    }

    public AussomType hasSymbol(Environment env, ArrayList<AussomType> args) {
        String symbolName = ((AussomString) args.get(0)).getValue();
        // Consults only the symbol lookup; it creates no handle and checks no signature.
        return new AussomBool(lookup.find(symbolName).isPresent());
    }

    public AussomType name(Environment env, ArrayList<AussomType> args) {
        return new AussomString(libraryName);
    }
}
