/*
 * Exposes native interop to Aussom scripts through Java's foreign function and memory API; each
 * public method takes the script Environment and an argument list, checks and converts the
 * arguments, and returns a wrapped native object (library, arena, type, handle, buffer, struct,
 * callback) built by the Panama* helper classes or an AussomList of read values. Library opening
 * expands bare names into platform-style candidates, resolves relative paths against the engine's
 * include paths and "lib", and on Windows manages a process-wide DLL search directory through
 * static state guarded by two locks. The allocation helpers take a NativeArena argument, call
 * ensureOpen on it, then allocate from its arena, so the memory lives as long as that arena. Read
 * and write helpers compare the needed byte count with the known buffer or segment size before
 * touching memory.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLang;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

public class AussomPanama {

    /**
     * Captured when the class is initialized, so "main thread" means whichever thread first loaded
     * AussomPanama; onMainThread and assertMainThread compare the current thread with this
     * reference by identity, not by name.
     */
    private static final java.lang.Thread MAIN_THREAD = java.lang.Thread.currentThread();

    /**
     * True only when the calling Thread object is the very one stored in MAIN_THREAD; arguments
     * are ignored.
     */
    public AussomType onMainThread(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(java.lang.Thread.currentThread() == MAIN_THREAD);
    }

    /**
     * Builds a fresh map of constant feature flags that scripts can probe before relying on a
     * feature; the flags listed first are true, while longDouble, simdVectors, complexNumbers and
     * bitint are false. A new AussomMap is built on each call, so a caller changing it does not
     * affect later results.
     */
    public AussomType capabilities(Environment env, ArrayList<AussomType> args) {
        AussomMap map = new AussomMap();
        map.put("variadicDowncalls", new AussomBool(true));
        map.put("variadicCallbacks", new AussomBool(true));
        map.put("structReturn", new AussomBool(true));
        map.put("unionReturn", new AussomBool(true));
        map.put("callbackPointerReturn", new AussomBool(true));
        map.put("callbackCStringReturn", new AussomBool(true));
        map.put("callbackStructArg", new AussomBool(true));
        map.put("callbackStructReturn", new AussomBool(true));
        map.put("bindFunctionPointer", new AussomBool(true));
        map.put("bitfields", new AussomBool(true));
        map.put("packedStructs", new AussomBool(true));
        map.put("unifiedArrayModel", new AussomBool(true));
        map.put("nestedArrays", new AussomBool(true));
        map.put("scratchArena", new AussomBool(true));
        map.put("unsignedTokens", new AussomBool(true));
        map.put("signedExplicitTokens", new AussomBool(true));
        map.put("encodingHelpers", new AussomBool(true));
        map.put("callbackRegistry", new AussomBool(true));
        map.put("opaqueTypes", new AussomBool(true));
        map.put("readScalarAt", new AussomBool(true));
        map.put("structFromHandle", new AussomBool(true));
        map.put("fieldOwnership", new AussomBool(true));
        map.put("mainThreadHelpers", new AussomBool(true));
        map.put("cchar", new AussomBool(true));
        map.put("wchar", new AussomBool(true));
        map.put("longDouble", new AussomBool(false));
        map.put("simdVectors", new AussomBool(false));
        map.put("complexNumbers", new AussomBool(false));
        map.put("bitint", new AussomBool(false));
        return map;
    }

    /**
     * Rejects anything but a bool as the first argument, then hands the flag to
     * PanamaScratchArena.setEnabled and returns, as a bool, whatever that call reports.
     */
    public AussomType useScratchArena(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomBool)) {
            throw new aussomException("panama.useScratchArena(): Expected bool argument.");
        }

        boolean enable = ((AussomBool)args.get(0)).getValue();
        return new AussomBool(PanamaScratchArena.setEnabled(enable));
    }

    public AussomType scratchArenaEnabled(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(PanamaScratchArena.isEnabled());
    }

    /**
     * On the main thread it returns the class instance so the call can be chained; on any other
     * thread it throws, naming the current thread. An optional first string replaces the message
     * prefix, which otherwise is "panama.assertMainThread()".
     */
    public AussomType assertMainThread(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (java.lang.Thread.currentThread() == MAIN_THREAD) {
            return env.getClassInstance();
        }

        String prefix = PanamaSupport.optionalStringArg(args, 0, "panama.assertMainThread()", "panama.assertMainThread()");
        throw new aussomException(prefix + ": Called from thread '" + java.lang.Thread.currentThread().getName() + "' but this operation requires the main thread.");
    }

    /**
     * Wraps the linker's default symbol lookup with a null arena, so no library file is loaded and
     * there is no arena to close. IllegalCallerException, which the API raises when native access
     * is not enabled, becomes an error value with launch instructions; any other failure also
     * becomes an error value carrying its message instead of being thrown.
     */
    public AussomType defaultLibrary(Environment env, ArrayList<AussomType> args) {
        try {
            Linker linker = Linker.nativeLinker();
            return PanamaNativeLibrary.wrap(env, linker, linker.defaultLookup(), null, "default");
        } catch (java.lang.IllegalCallerException e) {
            return PanamaNativeLibrary.error("panama.defaultLibrary(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED or package the jar with Enable-Native-Access: ALL-UNNAMED.");
        } catch (Throwable t) {
            return PanamaNativeLibrary.error("panama.defaultLibrary(): Failed to create default library. " + t.getMessage());
        }
    }

    /**
     * Path-like names are opened once as given; bare names go through expandLibraryCandidates and
     * each candidate is tried in order until one loads. Load failures come back as
     * PanamaNativeLibrary.error values rather than exceptions, and only the last failure's message
     * is kept for the report.
     */
    public AussomType openLibrary(Environment env, ArrayList<AussomType> args) {
        String nameOrPath = ((AussomString)args.get(0)).getValue();

        try {
            // Runs the one-time Windows DLL directory registration before any load, so even the
            // first library opened can find its sibling DLLs; on other platforms it returns at
            // once.
            ensureWindowsDllSearchPath();
            Linker linker = Linker.nativeLinker();
            // SymbolLookup.libraryLookup keeps a loaded library mapped until the arena it was
            // opened in is closed; this shared arena is passed to the wrapper along with the
            // lookup, so the wrapper holds the means to release the library.
            Arena arena = Arena.ofShared();

            // First try path-based if it looks like a path
            if (PanamaSupport.looksLikePath(nameOrPath)) {
                SymbolLookup lookup = openLookupForCandidate(env, arena, nameOrPath);
                return PanamaNativeLibrary.wrap(env, linker, lookup, arena, nameOrPath);
            } else {
                // Try a few variants for bare names so common naming mismatches still work
                List<String> candidates = expandLibraryCandidates(nameOrPath);

                Throwable lastFailure = null;
                // The first candidate that loads wins and is wrapped under the candidate's name,
                // not the original input. Illegal native access ends the search at once with its
                // own message; any other exception is remembered and the next candidate is tried.
                for (String c : candidates) {
                    try {
                        SymbolLookup lookup = openLookupForCandidate(env, arena, c);
                        return PanamaNativeLibrary.wrap(env, linker, lookup, arena, c);
                    } catch (java.lang.IllegalCallerException ice) {
                        return PanamaNativeLibrary.error("panama.openLibrary(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED or package the jar with Enable-Native-Access: ALL-UNNAMED.");
                    } catch (Throwable t) {
                        lastFailure = t;
                    }
                }

                // Falls back to a fixed phrase when no exception was recorded or the last one had
                // no message, so the report never shows "null". The count reported is the full
                // candidate list size, including the input itself.
                String message = (lastFailure != null && lastFailure.getMessage() != null) ? lastFailure.getMessage() : "no candidate could be loaded";
                return PanamaNativeLibrary.error("panama.openLibrary(): Failed to open library '" + nameOrPath + "'. Tried " + candidates.size() + " candidate(s); last error: " + message);
            }
        } catch (java.lang.IllegalCallerException e) {
            return PanamaNativeLibrary.error("panama.openLibrary(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED or package the jar with Enable-Native-Access: ALL-UNNAMED.");
        } catch (Throwable t) {
            return PanamaNativeLibrary.error("panama.openLibrary(): Failed to open library '" + nameOrPath + "'. " + t.getMessage());
        }
    }

    // Build a list of reasonable candidates for a bare library name across platforms
    // Only handles the basename portion. If a path is present, only the basename is expanded,
    // generated candidates are placed in that same directory, and absolute candidates are skipped.
    static List<String> expandLibraryCandidates(String input) {
        // Splits at the last '/' or '\\', so either separator works on any OS. Example: "libs/foo"
        // gives prefix "libs/" and base "foo"; "foo" has no separator and keeps an empty prefix.
        String prefix = "";
        String base0 = input;
        int lastSlash = Math.max(input.lastIndexOf('/'), input.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            prefix = input.substring(0, lastSlash + 1);
            base0 = input.substring(lastSlash + 1);
        }
        LinkedHashSet<String> raw = expandBareLibraryCandidates(base0);
        // The input is added first, so it is tried before any generated variant; the LinkedHashSet
        // keeps insertion order and drops later duplicates, such as a generated name equal to the
        // input.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(input);
        for (String c : raw) {
            // A candidate counts as absolute if it starts with "/" or has ':' as its second
            // character, as in "C:..."; the check applies only when a directory prefix exists.
            // Example: for "libs/foo", "/opt/homebrew/lib/libfoo.dylib" is dropped while
            // "libs/libfoo.so" and "libs/foo.dll" are kept.
            if (!prefix.isEmpty() && (c.startsWith("/") || (c.length() > 1 && c.charAt(1) == ':')))
                continue;
            out.add(prefix + c);
        }
        return new ArrayList<>(out);
    }

    // Names-only expansion: no OS checks. Just throw a bunch of plausible candidates at loadLibrary.
    private static LinkedHashSet<String> expandBareLibraryCandidates(String input) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(input); // as given
        String base = input;
        String soVersion = null;
        // Strips a leading "lib" and then one known suffix to reach the bare stem, keeping any
        // version number so versioned variants can be rebuilt. Traces: "libfoo.so.1" gives stem
        // "foo" and version "1"; "foo.2.dylib" gives "foo" and "2"; "foo-3.dll" gives "foo" and
        // "3".
        boolean hadLibPrefix = base.startsWith("lib");
        if (hadLibPrefix)
            base = base.substring(3);
        // indexOf finds ".so" anywhere in the name, not only at the end; only text after it that
        // starts with '.' becomes the version, so "libfoo.so" and "libfoo.sox" both leave the
        // version null.
        int soIdx = base.indexOf(".so");
        if (soIdx >= 0) {
            String tail = base.substring(soIdx + 3);
            base = base.substring(0, soIdx);
            if (tail.startsWith("."))
                soVersion = tail.substring(1);
        } else if (base.endsWith(".dylib")) {
            base = base.substring(0, base.length() - ".dylib".length());
            int lastDot = base.lastIndexOf('.');
            // Only an all-digit segment before ".dylib" counts as a version, so "foo.bar.dylib"
            // keeps the stem "foo.bar" and no version.
            if (lastDot >= 0 && base.substring(lastDot + 1).matches("\\d+")) {
                soVersion = base.substring(lastDot + 1);
                base = base.substring(0, lastDot);
            }
        } else if (base.endsWith(".dll")) {
            base = base.substring(0, base.length() - ".dll".length());
            int lastDash = base.lastIndexOf('-');
            // Same rule for DLLs with a dash: "foo-12.dll" yields version "12", while "foo-x.dll"
            // keeps the stem "foo-x".
            if (lastDash >= 0 && base.substring(lastDash + 1).matches("\\d+")) {
                soVersion = base.substring(lastDash + 1);
                base = base.substring(0, lastDash);
            }
        }
        // An input such as "lib" or "lib.so" leaves an empty stem; then only the input itself is
        // returned, since every generated form would be meaningless.
        if (base.isEmpty())
            return out;
        // Generated order is the versioned .so, the plain .so, the versioned then plain .dylib in
        // the current name and three fixed macOS library directories, the .dll forms, and last the
        // bare stem. Example: "foo" yields "foo", "libfoo.so", "libfoo.dylib", the three directory
        // .dylib paths, "libfoo.dll" and "foo.dll"; the final "foo" is a duplicate and is dropped.
        if (soVersion != null)
            out.add("lib" + base + ".so." + soVersion); // versioned .so first
        out.add("lib" + base + ".so");
        if (soVersion != null) {
            out.add("lib" + base + "." + soVersion + ".dylib");
            out.add("/opt/homebrew/lib/lib" + base + "." + soVersion + ".dylib");
            out.add("/usr/local/lib/lib" + base + "." + soVersion + ".dylib");
            out.add("/opt/local/lib/lib" + base + "." + soVersion + ".dylib");
        }
        out.add("lib" + base + ".dylib");
        out.add("/opt/homebrew/lib/lib" + base + ".dylib");
        out.add("/usr/local/lib/lib" + base + ".dylib");
        out.add("/opt/local/lib/lib" + base + ".dylib");
        if (soVersion != null) {
            out.add("lib" + base + "-" + soVersion + ".dll");
            out.add(base + "-" + soVersion + ".dll");
        }
        out.add("lib" + base + ".dll");
        out.add(base + ".dll");
        out.add(base);
        return out;
    }


    // ----------------------------- Windows native library search-path helpers -----------------------------

    private static volatile boolean NATIVE_SEARCH_PATH_INIT = false;
    /**
     * Guards the one-time registration in ensureWindowsDllSearchPath; NATIVE_SEARCH_PATH_INIT is
     * volatile so the unlocked fast-path check sees a flag set by another thread.
     */
    private static final Object NATIVE_SEARCH_PATH_LOCK = new Object();
    /**
     * Serializes openLibraryAt's set, load and restore sequence, because SetDllDirectoryW changes
     * a single process-wide setting that concurrent loads would otherwise overwrite.
     */
    private static final Object PER_LOAD_DLL_DIR_LOCK = new Object();
    /** The DLL directory ensureWindowsDllSearchPath registered, or null; a per-load directory is reset to it. */
    private static volatile String REGISTERED_DLL_DIR = null;

    /**
     * Each Windows-only step in this class is gated through this check, so setWindowsDllDirectory
     * is only reached on Windows.
     */
    private static boolean isWindowsOs() {
        return AussomOs.isWindows();
    }

    /**
     * Opens a SymbolLookup for a candidate shared library. Relative paths are resolved
     * against the engine's include paths and then the "lib" directory first; if no match
     * is found the path is opened as given. Bare names are handed off to the JVM's normal
     * library lookup, which performs OS-default resolution.
     *
     * On Windows, if the candidate resolves to a concrete file path, the file's parent
     * directory is registered as a DLL search directory for that load, so transitive dependencies
     * that the loader needs to satisfy at load time succeed even when those siblings are not
     * in the default search path.
     */
    private static SymbolLookup openLookupForCandidate(Environment env, Arena arena, String candidate) {
        // Path.of may throw for characters the file system rejects; callers catch that as any
        // other failure and move to the next candidate. A relative path found under an include
        // path takes priority over the same path relative to the working directory. Example:
        // "native/x.so" with include path "/app" opens "/app/native/x.so" when that file exists.
        if (PanamaSupport.looksLikePath(candidate)) {
            Path p = Path.of(candidate);
            if (!p.isAbsolute()) {
                String resolved = resolveInIncludePaths(env, candidate);
                if (resolved != null)
                    return openLibraryAt(arena, Path.of(resolved));
            }
            return openLibraryAt(arena, p);
        }
        // Bare name: let the JVM apply its own OS-specific decoration and search.
        return SymbolLookup.libraryLookup(candidate, arena);
    }

    private static SymbolLookup openLibraryAt(Arena arena, Path path) {
        // Outside Windows the file is loaded directly, with no locking or search-path changes.
        if (!isWindowsOs())
            return SymbolLookup.libraryLookup(path, arena);
        // toAbsolutePath resolves against the working directory, so even a plain "x.dll" gets a
        // parent directory; getParent is null only for a root path, and then the search directory
        // is left alone.
        Path parent = path.toAbsolutePath().getParent();
        // Serialize the SetDllDirectory + load pair so another thread cannot change
        // the DLL directory between the API call and the load.
        synchronized (PER_LOAD_DLL_DIR_LOCK) {
            if (parent != null) {
                try {
                    // A failure to set the directory is swallowed and the load is still attempted
                    // with whatever search order is already in effect.
                    setWindowsDllDirectory(parent.toString());
                } catch (Throwable ignored) {
                }
            }
            try {
                return SymbolLookup.libraryLookup(path, arena);
            } finally {
                // The directory registered at start (or the default search order) applies again to
                // later loads.
                if (parent != null) {
                    try {
                        // Runs in finally so a failed load still restores the process-wide
                        // setting; a null REGISTERED_DLL_DIR, left when no startup directory was
                        // chosen, restores the default search order.
                        setWindowsDllDirectory(REGISTERED_DLL_DIR);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Searches the engine's include paths, then the "lib" directory, for the given
     * relative path or bare name. Returns the canonical (or absolute) path of the
     * first existing file, or null if there is no hit or the candidate is absolute.
     */
    private static String resolveInIncludePaths(Environment env, String candidate) {
        // Null, empty and absolute candidates return null at once, and a candidate Path.of cannot
        // parse also yields null instead of an exception.
        if (candidate == null || candidate.isEmpty())
            return null;
        try {
            if (Path.of(candidate).isAbsolute())
                return null;
        } catch (Throwable t) {
            return null;
        }
        // Engine include paths are searched first in their own order, then "lib" relative to the
        // working directory; null or empty entries are skipped. A missing engine or include list
        // still leaves "lib" to search.
        List<String> paths = new ArrayList<>();
        if (env != null) {
            Engine eng = env.getEngine();
            if (eng != null && eng.getIncludePaths() != null)
                paths.addAll(eng.getIncludePaths());
        }
        paths.add("lib");
        for (String p : paths) {
            if (p == null || p.isEmpty())
                continue;
            java.io.File f = new java.io.File(p, candidate);
            // isFile excludes directories of the same name; the canonical path resolves ".." and
            // links, and if that I/O step fails the absolute path is returned instead, so a hit is
            // never lost.
            if (f.isFile()) {
                try {
                    return f.getCanonicalPath();
                } catch (java.io.IOException e) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * On Windows, registers the first of the aussom lib/ folder, the relative "lib"
     * folder, or the current working directory that contains at least one DLL as the
     * DLL search directory, using SetDllDirectoryW via a downcall.
     *
     * Safe to call multiple times; initialization runs only once.
     */
    public static void ensureWindowsDllSearchPath() {
        // Two cheap checks run before locking: non-Windows platforms and the already-initialized
        // case return without touching the lock.
        if (!isWindowsOs()) return;
        if (NATIVE_SEARCH_PATH_INIT) return;
        synchronized (NATIVE_SEARCH_PATH_LOCK) {
            // Re-read under the lock so that, when two threads pass the first check together, only
            // one runs the registration.
            if (NATIVE_SEARCH_PATH_INIT) return;
            try {
                registerWindowsDllDirectory();
            } catch (Throwable ignored) {
                // Best effort. If this fails, method invocation may still work if the user runs
                // with the right native library location or the loader finds the path naturally.
            }
            // Set even when registration threw, so a failing registration is attempted only once
            // per process and later loads do not retry it.
            NATIVE_SEARCH_PATH_INIT = true;
        }
    }

    /**
     * Tries the assembly path with "lib" appended, then "lib", then "." in that order, picking the
     * first existing directory holding at least one file whose name ends in ".dll" in any letter
     * case. That directory is installed with SetDllDirectoryW and stored in REGISTERED_DLL_DIR so
     * openLibraryAt can restore it after each per-load change; if no directory qualifies, nothing
     * is changed and REGISTERED_DLL_DIR stays null.
     */
    private static void registerWindowsDllDirectory() throws Throwable {
        // Build a list of candidate directories to try, in order of preference
        List<String> paths = new ArrayList<>();

        try {
            // A failure to get the assembly path only drops that candidate; the relative "lib" and
            // "." directories are still tried.
            String assembly = AussomLang.getAssemblyPath();
            if (assembly != null)
                paths.add(assembly + "lib");
        } catch (Throwable ignored) {
            // ignore and continue with other candidates
        }

        paths.add("lib");
        paths.add(".");

        // Find the first directory that actually exists and contains at least one DLL
        String chosen = null;
        for (String p : paths) {
            if (p == null || p.isEmpty()) continue;
            java.io.File d = new java.io.File(p);
            if (!d.isDirectory()) continue;
            // listFiles returns null on an I/O error; both that and an empty result skip the
            // directory.
            java.io.File[] dlls = d.listFiles((dir, name) -> name.toLowerCase().endsWith(".dll"));
            if (dlls == null || dlls.length <= 0) continue;
            // prefer this directory
            try {
                chosen = d.getCanonicalPath();
            } catch (java.io.IOException e) {
                chosen = d.getAbsolutePath();
            }
            break;
        }

        if (chosen == null) return; // no suitable directory found

        // Use SetDllDirectoryW to make the OS search this path for DLLs
        setWindowsDllDirectory(chosen);
        // Recorded only after the directory was set; if setWindowsDllDirectory throws,
        // REGISTERED_DLL_DIR stays null and the exception reaches ensureWindowsDllSearchPath.
        REGISTERED_DLL_DIR = chosen;
    }

    /**
     * A null dir restores the default DLL search order. The automatic arena frees the wide string
     * and the kernel32 lookup once unreachable; SetDllDirectoryW keeps its own copy of the path.
     */
    private static void setWindowsDllDirectory(String dir) throws Throwable {
        // A new auto arena, kernel32 lookup and downcall handle are built on every call; nothing
        // is cached between calls.
        java.lang.foreign.Linker linker = java.lang.foreign.Linker.nativeLinker();
        java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofAuto();

        java.lang.foreign.SymbolLookup kernel32;
        try {
            kernel32 = java.lang.foreign.SymbolLookup.libraryLookup("kernel32", arena);
        } catch (Throwable t) {
            // kernel32 is expected on Windows; if it cannot be found, give up quietly
            return;
        }

        // A missing SetDllDirectoryW symbol also returns silently, so callers cannot tell whether
        // the directory changed.
        Optional<MemorySegment> sym = kernel32.find("SetDllDirectoryW");
        if (sym.isEmpty()) return;

        // The descriptor matches a Win32 BOOL function taking one wide-string pointer: an int
        // return and a single address argument. The returned BOOL is not examined.
        MethodHandle h = linker.downcallHandle(
                sym.get(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)
        );

        // MemorySegment.NULL passes a null pointer, which SetDllDirectoryW treats as a request to
        // restore the default search order.
        MemorySegment wide = dir == null ? MemorySegment.NULL : allocateWideString(arena, dir);
        h.invoke(wide);
    }

    /**
     * Windows wide strings are UTF-16LE code units, ended by a 16-bit zero, so two zero bytes
     * follow the encoded text. Example: "C:" encodes to 4 bytes and needs a 6-byte segment.
     */
    private static MemorySegment allocateWideString(Arena arena, String s) {
        byte[] raw = s.getBytes(StandardCharsets.UTF_16LE);
        MemorySegment seg = arena.allocate(raw.length + 2);
        MemorySegment.copy(raw, 0, seg, ValueLayout.JAVA_BYTE, 0, raw.length);
        seg.set(ValueLayout.JAVA_BYTE, raw.length, (byte)0);
        seg.set(ValueLayout.JAVA_BYTE, raw.length + 1, (byte)0);
        return seg;
    }

    /**
     * Like openLibrary, but the caller supplies the exact candidates and no name expansion
     * happens. A non-list, an empty list or a non-string entry throws, while load failures come
     * back as error values; a non-string entry is only found when the loop reaches it, after
     * earlier candidates were already tried.
     */
    public AussomType openLibraryAny(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("panama.openLibraryAny(): Expected list of candidates.");
        }

        AussomList list = (AussomList)args.get(0);
        if (list.size() == 0) {
            throw new aussomException("panama.openLibraryAny(): Candidate list must not be empty.");
        }

        ensureWindowsDllSearchPath();
        Linker linker = Linker.nativeLinker();
        // One shared arena serves every attempt, and the candidate that loads is wrapped together
        // with it.
        Arena arena = Arena.ofShared();
        Throwable lastFailure = null;

        for (AussomType item : list.getValue()) {
            if (!(item instanceof AussomString)) {
                throw new aussomException("panama.openLibraryAny(): Candidates must be strings.");
            }

            String name = ((AussomString)item).getValue();
            try {
                SymbolLookup lookup = openLookupForCandidate(env, arena, name);
                return PanamaNativeLibrary.wrap(env, linker, lookup, arena, name);
            } catch (java.lang.IllegalCallerException ice) {
                return PanamaNativeLibrary.error("panama.openLibraryAny(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED.");
            } catch (Throwable t) {
                lastFailure = t;
            }
        }

        String message = (lastFailure != null && lastFailure.getMessage() != null) ? lastFailure.getMessage() : "no candidate could be loaded";
        return PanamaNativeLibrary.error("panama.openLibraryAny(): None of " + list.size() + " candidates could be loaded; last error: " + message);
    }

    /**
     * A confined arena: only the thread that created it may use its segments or close it.
     */
    public AussomType arena(Environment env, ArrayList<AussomType> args) {
        try {
            return PanamaNativeArena.wrap(env, Arena.ofConfined(), true);
        } catch (Throwable t) {
            return PanamaNativeLibrary.error("panama.arena(): Failed to create native arena. " + t.getMessage());
        }
    }

    /**
     * Parses the return type and each argument type with the same linker; the second argument is
     * cast to a list. No kind restriction applies here, unlike callbackType.
     */
    public AussomType funcType(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        PanamaSupport.TypeSpec returnType = PanamaSupport.parseTypeSpec(linker, args.get(0), "panama.funcType()");
        AussomList argList = (AussomList)args.get(1);
        ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<>();
        for (AussomType item : argList.getValue()) {
            argTypes.add(PanamaSupport.parseTypeSpec(linker, item, "panama.funcType()"));
        }

        return PanamaFunctionType.wrap(env, returnType, argTypes);
    }

    /**
     * Same parsing as funcType, but passes true so PanamaFunctionType records the type as
     * variadic; parse errors carry this method's name.
     */
    public AussomType variadicFuncType(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        PanamaSupport.TypeSpec returnType = PanamaSupport.parseTypeSpec(linker, args.get(0), "panama.variadicFuncType()");
        AussomList argList = (AussomList)args.get(1);
        ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<>();
        for (AussomType item : argList.getValue()) {
            argTypes.add(PanamaSupport.parseTypeSpec(linker, item, "panama.variadicFuncType()"));
        }

        return PanamaFunctionType.wrap(env, returnType, argTypes, true);
    }

    /**
     * Mirrors callbackType with the variadic flag set. The return may be void, scalar, pointer,
     * cstring or a composite record; arguments allow the same kinds except void.
     */
    public AussomType variadicCallbackType(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        PanamaSupport.TypeSpec returnType = PanamaSupport.parseTypeSpec(linker, args.get(0), "panama.variadicCallbackType()");
        if (returnType.kind != PanamaSupport.TypeSpec.Kind.VOID &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.SCALAR &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.CSTRING &&
            !returnType.isCompositeRecord()) {
            throw new aussomException("panama.variadicCallbackType(): Unsupported callback return type '" + returnType.displayName + "'.");
        }

        AussomList argList = (AussomList)args.get(1);
        ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<>();
        for (AussomType item : argList.getValue()) {
            PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(linker, item, "panama.variadicCallbackType()");
            if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR &&
                spec.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
                spec.kind != PanamaSupport.TypeSpec.Kind.CSTRING &&
                !spec.isCompositeRecord()) {
                throw new aussomException("panama.variadicCallbackType(): Unsupported callback argument type '" + spec.displayName + "'.");
            }

            argTypes.add(spec);
        }

        return PanamaCallbackType.wrap(env, returnType, argTypes, true);
    }

    /**
     * Checks every kind when the type is created, so an unsupported return or argument type is
     * reported before any callback is made from this type. The first bad argument ends parsing
     * with its display name in the message.
     */
    public AussomType callbackType(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        PanamaSupport.TypeSpec returnType = PanamaSupport.parseTypeSpec(linker, args.get(0), "panama.callbackType()");
        if (returnType.kind != PanamaSupport.TypeSpec.Kind.VOID &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.SCALAR &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
            returnType.kind != PanamaSupport.TypeSpec.Kind.CSTRING &&
            !returnType.isCompositeRecord()) {
            throw new aussomException("panama.callbackType(): Unsupported callback return type '" + returnType.displayName + "'.");
        }

        AussomList argList = (AussomList)args.get(1);
        ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<>();
        for (AussomType item : argList.getValue()) {
            PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(linker, item, "panama.callbackType()");
            if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR &&
                spec.kind != PanamaSupport.TypeSpec.Kind.POINTER &&
                spec.kind != PanamaSupport.TypeSpec.Kind.CSTRING &&
                !spec.isCompositeRecord()) {
                throw new aussomException("panama.callbackType(): Unsupported callback argument type '" + spec.displayName + "'.");
            }

            argTypes.add(spec);
        }

        return PanamaCallbackType.wrap(env, returnType, argTypes);
    }

    /**
     * Ownership is an optional third argument; a missing or AussomNull value leaves it null. Only
     * the exact, case-sensitive strings "borrowed" and "owned" are accepted.
     */
    public AussomType field(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        String name = ((AussomString)args.get(0)).getValue();
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(linker, args.get(1), "panama.field()");
        String ownership = null;
        if (args.size() > 2 && !(args.get(2) instanceof AussomNull)) {
            if (!(args.get(2) instanceof AussomString)) {
                throw new aussomException("panama.field(): Ownership must be a string or null.");
            }

            String raw = ((AussomString)args.get(2)).getValue();
            if (!"borrowed".equals(raw) && !"owned".equals(raw)) {
                throw new aussomException("panama.field(): Ownership must be 'borrowed' or 'owned'.");
            }

            ownership = raw;
        }

        return PanamaNativeField.wrap(env, name, typeSpec, ownership);
    }

    public AussomType structLayout(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Plain struct: neither union nor packed; the two siblings below differ only in these
        // flags.
        return wrapStructLikeLayout(env, args, false, false);
    }

    public AussomType packedStructLayout(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapStructLikeLayout(env, args, false, true);
    }

    public AussomType unionLayout(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapStructLikeLayout(env, args, true, false);
    }

    public AussomType bitfield(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        String name = ((AussomString)args.get(0)).getValue();
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(linker, args.get(1), "panama.bitfield()");
        // Width is checked to be an int before being narrowed from the script's long to a Java int
        // for wrapBitfield.
        if (!(args.get(2) instanceof AussomInt)) {
            throw new aussomException("panama.bitfield(): Width must be an int.");
        }

        int width = (int)((AussomInt)args.get(2)).getValue();
        return PanamaNativeField.wrapBitfield(env, name, typeSpec, width);
    }

    private AussomType wrapStructLikeLayout(Environment env, ArrayList<AussomType> args, boolean unionLayout, boolean packed) throws aussomException {
        AussomList fieldList = (AussomList)args.get(0);
        ArrayList<PanamaNativeField> fields = new ArrayList<>();
        // The prefix only labels error messages; the union flag wins over packed, and no caller
        // here passes both.
        String prefix = unionLayout ? "panama.unionLayout()" : (packed ? "panama.packedStructLayout()" : "panama.structLayout()");
        // Each item must be an AussomObject wrapping a PanamaNativeField; one bad item rejects the
        // whole list. Fields keep list order, which PanamaNativeStructLayout receives unchanged.
        for (AussomType item : fieldList.getValue()) {
            if ( item instanceof AussomObject &&
                 ((AussomObject)item).getExternObject() instanceof PanamaNativeField )
                fields.add((PanamaNativeField)((AussomObject) item).getExternObject());
            else
                throw new aussomException(prefix + ": Expected NativeField objects.");
        }

        return PanamaNativeStructLayout.wrap(env, fields, unionLayout, packed);
    }

    public AussomType pointerTo(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        PanamaSupport.TypeSpec targetType = PanamaSupport.parseTypeSpec(linker, args.get(0), "panama.pointerTo()");
        return PanamaPointerType.wrap(env, targetType);
    }

    public AussomType opaqueType(Environment env, ArrayList<AussomType> args) throws aussomException {
        String name = ((AussomString)args.get(0)).getValue();
        // A null or empty name is rejected before PanamaPointerType.wrapOpaque is called.
        if (name == null || name.isEmpty()) {
            throw new aussomException("panama.opaqueType(): Name must not be empty.");
        }

        return PanamaPointerType.wrapOpaque(env, name);
    }

    public AussomType nullHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The type name defaults to "pointer" when the first argument is absent.
        String typeName = PanamaSupport.optionalStringArg(args, 0, "pointer", "panama.nullHandle()");
        return PanamaNativeHandle.wrap(env, MemorySegment.NULL, typeName);
    }

    /**
     * Rewraps an address under a new type name, defaulting to "pointer". A NativeHandle source
     * keeps its ownership and nullability; buffers, structs and AussomNull get the plain
     * two-argument wrap.
     */
    public AussomType handle(Environment env, ArrayList<AussomType> args) throws aussomException {
        String typeName = PanamaSupport.optionalStringArg(args, 1, "pointer", "panama.handle()");
        AussomType source = args.get(0);
        MemorySegment segment = convertHandleSource(source, "panama.handle()");
        if (source instanceof AussomObject && ((AussomObject)source).getExternObject() instanceof PanamaNativeHandle) {
            PanamaNativeHandle existing = (PanamaNativeHandle)((AussomObject)source).getExternObject();
            return PanamaNativeHandle.wrap(env, segment, typeName, existing.getOwnership(), existing.isNullable());
        }

        return PanamaNativeHandle.wrap(env, segment, typeName);
    }

    public AussomType borrowedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapOwnedHandle(env, args, "borrowed", "panama.borrowedHandle()");
    }

    public AussomType ownedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapOwnedHandle(env, args, "owned", "panama.ownedHandle()");
    }

    public AussomType callback(Environment env, ArrayList<AussomType> args) throws aussomException {
        return createNativeCallback(env, args, false);
    }

    public AussomType callbackWithUserData(Environment env, ArrayList<AussomType> args) throws aussomException {
        return createNativeCallback(env, args, true);
    }

    /**
     * Allocates one slot sized by the scalar layout, so a 4-byte scalar yields a 4-byte segment
     * owned by the given arena; non-scalar types are rejected before the arena is examined.
     */
    public AussomType out(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "panama.out()");
        if (typeSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("panama.out(): Only scalar out values are supported in Phase 1.");
        }

        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.out()");
        arena.ensureOpen("panama.out()");
        return PanamaNativeOut.wrap(env, arena.getArena().allocate(typeSpec.layout), typeSpec.layout.byteSize(), arena, typeSpec);
    }

    public AussomType outStruct(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.outStruct()");
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.outStruct()");
        arena.ensureOpen("panama.outStruct()");
        return PanamaNativeStruct.wrap(env, layout, arena.getArena().allocate(layout.getLayout()), arena, false);
    }

    /**
     * Allocates a pointer-sized slot. When the target type has a layout, the address layout
     * carries it, so an address read through this layout comes back sized to the target.
     */
    public AussomType outPointer(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaSupport.TypeSpec targetType = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "panama.outPointer()");
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.outPointer()");
        arena.ensureOpen("panama.outPointer()");
        AddressLayout layout = ValueLayout.ADDRESS;
        if (targetType.layout != null) {
            layout = layout.withTargetLayout(targetType.layout);
        }

        // The display name is built as "pointer<" plus the target's display name plus ">", and the
        // target TypeSpec is kept so later reads know what the pointer refers to.
        PanamaSupport.TypeSpec outType = new PanamaSupport.TypeSpec(PanamaSupport.TypeSpec.Kind.POINTER, "pointer<" + targetType.displayName + ">", layout, targetType, null);
        return PanamaNativeOut.wrap(env, arena.getArena().allocate(layout), layout.byteSize(), arena, outType);
    }

    /**
     * The buffer size is exactly the byte count that PanamaSupport.encodeCString returns, and the
     * bytes are copied into memory from the given arena. A second argument that is not a
     * NativeArena falls through to the exception at the end.
     */
    public AussomType cstring(Environment env, ArrayList<AussomType> args) throws aussomException {
        String text = ((AussomString)args.get(0)).getValue();
        if ( args.get(1) instanceof AussomObject &&
             ((AussomObject)args.get(1)).getExternObject() instanceof PanamaNativeArena ) {
            PanamaNativeArena arena = (PanamaNativeArena)((AussomObject)args.get(1)).getExternObject();
            arena.ensureOpen("panama.cstring()");
            byte[] bytes = PanamaSupport.encodeCString(text);
            MemorySegment segment = arena.getArena().allocate(bytes.length);
            segment.copyFrom(MemorySegment.ofArray(bytes));
            return PanamaNativeBuffer.wrap(env, segment, bytes.length, arena, false);
        }

        throw new aussomException("panama.cstring(): Expected NativeArena as second argument.");
    }

    /**
     * Appends as many zero bytes as the charset's terminator needs; the new array is zero-filled,
     * so only the encoded text is copied in. Example: "hi" in UTF-16LE is 4 bytes plus 2, a 6-byte
     * buffer; in UTF-8 it is 2 plus 1. Java's "UTF-16" encoder also writes a 2-byte byte-order
     * mark, giving 8 bytes for "hi".
     */
    public AussomType cstringWithEncoding(Environment env, ArrayList<AussomType> args) throws aussomException {
        String text = ((AussomString)args.get(0)).getValue();
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.cstringWithEncoding()");
        arena.ensureOpen("panama.cstringWithEncoding()");
        String encoding = ((AussomString)args.get(2)).getValue();
        try {
            Charset charset = Charset.forName(encoding);
            byte[] encoded = text.getBytes(charset);
            int nulWidth = charsetNulWidth(charset);
            byte[] bytes = new byte[encoded.length + nulWidth];
            System.arraycopy(encoded, 0, bytes, 0, encoded.length);
            MemorySegment segment = arena.getArena().allocate(bytes.length);
            segment.copyFrom(MemorySegment.ofArray(bytes));
            return PanamaNativeBuffer.wrap(env, segment, bytes.length, arena, false);
        } catch (UnsupportedCharsetException e) {
            throw new aussomException("panama.cstringWithEncoding(): Unsupported encoding '" + encoding + "'.");
        } catch (java.nio.charset.IllegalCharsetNameException e) {
            throw new aussomException("panama.cstringWithEncoding(): Illegal charset name '" + encoding + "'.");
        }
    }

    /**
     * A null or zero address reads as the empty string. The address has no known size, so it is
     * widened to Long.MAX_VALUE and scanned forward for the terminator.
     */
    public AussomType readCStringWithEncoding(Environment env, ArrayList<AussomType> args) throws aussomException {
        if ( args.get(0) instanceof AussomObject &&
             ((AussomObject)args.get(0)).getExternObject() instanceof PanamaNativeHandle ) {
            PanamaNativeHandle handle = (PanamaNativeHandle)((AussomObject)args.get(0)).getExternObject();
            MemorySegment seg = handle.getSegment();
            if (seg == null || seg.equals(MemorySegment.NULL))
                return new AussomString("");

            String encoding = ((AussomString)args.get(1)).getValue();
            try {
                Charset charset = Charset.forName(encoding);
                int nulWidth = charsetNulWidth(charset);
                // The handle's segment has no known size; widen it so the terminator can be scanned for.
                MemorySegment readable = seg.reinterpret(Long.MAX_VALUE);

                long offset = 0L;
                // Scans in steps of nulWidth and stops at the first step where all nulWidth bytes
                // are zero, so a zero byte inside a code unit does not end the text. Example in
                // UTF-16LE: bytes 41 00 00 00 give a nonzero unit at offset 0 and a zero unit at
                // 2, so 2 bytes decode to "A".
                while (true) {
                    boolean allZero = true;
                    for (int i = 0; i < nulWidth; i++) {
                        if (readable.get(ValueLayout.JAVA_BYTE, offset + i) != 0) {
                            allZero = false;
                            break;
                        }
                    }
                    if (allZero)
                        break;
                    offset += nulWidth;
                }

                if (offset == 0L)
                    return new AussomString("");

                // Copies the bytes found before the terminator, one at a time, and decodes them
                // with the chosen charset; the terminator itself is not included.
                byte[] bytes = new byte[(int)offset];
                for (int i = 0; i < offset; i++) {
                    bytes[i] = readable.get(ValueLayout.JAVA_BYTE, i);
                }
                return new AussomString(new String(bytes, charset));
            } catch (UnsupportedCharsetException e) {
                throw new aussomException("panama.readCStringWithEncoding(): Unsupported encoding '" + encoding + "'.");
            } catch (java.nio.charset.IllegalCharsetNameException e) {
                throw new aussomException("panama.readCStringWithEncoding(): Illegal charset name '" + encoding + "'.");
            }
        }

        throw new aussomException("panama.readCStringWithEncoding(): Expected NativeHandle as first argument.");
    }

    /**
     * Compares canonical names from Charset.name(), so aliases accepted by Charset.forName map
     * onto the same check. Every other charset, including multibyte UTF-8, gets a one-byte
     * terminator.
     */
    private int charsetNulWidth(Charset charset) {
        String name = charset.name();
        if ("UTF-16".equals(name) || "UTF-16LE".equals(name) || "UTF-16BE".equals(name))
            return 2;
        if ("UTF-32".equals(name) || "UTF-32LE".equals(name) || "UTF-32BE".equals(name))
            return 4;
        return 1;
    }

    /**
     * Builds a NULL-terminated array of C string pointers, argv-style. With two strings and 8-byte
     * pointers the block is 24 bytes: pointers at 0 and 8, the NULL at 16. Each string is
     * allocated in the same arena by allocateFrom, which writes it as NUL-terminated UTF-8. A
     * non-string entry throws after earlier entries were already allocated.
     */
    public AussomType stringArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList values = (AussomList)args.get(0);
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.stringArray()");
        arena.ensureOpen("panama.stringArray()");
        long elementSize = ValueLayout.ADDRESS.byteSize();
        long count = values.size() + 1;
        MemorySegment segment = arena.getArena().allocate(elementSize * count);
        long offset = 0L;
        for (AussomType value : values.getValue()) {
            if (!(value instanceof AussomString)) {
                throw new aussomException("panama.stringArray(): Expected a list of strings.");
            }

            MemorySegment cstr = arena.getArena().allocateFrom(((AussomString)value).getValue());
            segment.set(ValueLayout.ADDRESS, offset, cstr);
            offset += elementSize;
        }

        segment.set(ValueLayout.ADDRESS, offset, MemorySegment.NULL);
        return PanamaNativeBuffer.wrap(env, segment, elementSize * count, arena, false);
    }

    /**
     * Writes one pointer per entry with no terminator; AussomNull writes a null pointer slot. An
     * empty list yields a zero-byte buffer.
     */
    public AussomType handleArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList values = (AussomList)args.get(0);
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.handleArray()");
        arena.ensureOpen("panama.handleArray()");
        long elementSize = ValueLayout.ADDRESS.byteSize();
        MemorySegment segment = arena.getArena().allocate(elementSize * values.size());
        long offset = 0L;
        for (AussomType value : values.getValue()) {
            MemorySegment handleSeg;
            if (value instanceof AussomNull) {
                handleSeg = MemorySegment.NULL;
            } else if ( value instanceof AussomObject &&
                        ((AussomObject)value).getExternObject() instanceof PanamaNativeHandle ) {
                handleSeg = ((PanamaNativeHandle)((AussomObject)value).getExternObject()).getSegment();
            } else {
                throw new aussomException("panama.handleArray(): Expected a list of NativeHandle objects or null values.");
            }

            segment.set(ValueLayout.ADDRESS, offset, handleSeg);
            offset += elementSize;
        }

        return PanamaNativeBuffer.wrap(env, segment, elementSize * values.size(), arena, false);
    }

    /**
     * Scalars go through writeScalarValue; cstring and pointer elements go through
     * convertPointerArg, which is given the arena so it can allocate what a value needs. Other
     * kinds throw when the first value is reached. Example: three values of a 4-byte type fill 12
     * bytes at offsets 0, 4 and 8.
     */
    public AussomType array(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "panama.array()");
        AussomList values = (AussomList)args.get(1);
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(2), "panama.array()");
        arena.ensureOpen("panama.array()");
        long elementSize = typeSpec.layout.byteSize();
        MemorySegment segment = arena.getArena().allocate(elementSize * values.size());
        long offset = 0L;
        for (AussomType value : values.getValue()) {
            if (typeSpec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
                PanamaSupport.writeScalarValue(typeSpec, segment, offset, value, "panama.array()");
            } else if (typeSpec.kind == PanamaSupport.TypeSpec.Kind.CSTRING || typeSpec.kind == PanamaSupport.TypeSpec.Kind.POINTER) {
                MemorySegment ptr = PanamaSupport.convertPointerArg(typeSpec, value, arena, "panama.array()");
                segment.set(ValueLayout.ADDRESS, offset, ptr);
            } else {
                throw new aussomException("panama.array(): Unsupported element type '" + typeSpec.displayName + "'.");
            }

            offset += elementSize;
        }

        return PanamaNativeBuffer.wrap(env, segment, elementSize * values.size(), arena, false);
    }

    /**
     * Copies the first layout-size bytes of each struct into one contiguous block; later changes
     * to the source structs do not reach the array. A source struct smaller than the layout makes
     * asSlice throw.
     */
    public AussomType structArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.structArray()");
        AussomList values = (AussomList)args.get(1);
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(2), "panama.structArray()");
        arena.ensureOpen("panama.structArray()");
        long elementSize = layout.getLayout().byteSize();
        MemorySegment segment = arena.getArena().allocate(elementSize * values.size());
        long offset = 0L;
        for (AussomType value : values.getValue()) {
            PanamaNativeStruct struct = PanamaSupport.expectStruct(value, "panama.structArray()");
            segment.asSlice(offset, elementSize).copyFrom(struct.getSegment().asSlice(0, elementSize));
            offset += elementSize;
        }

        return PanamaNativeBuffer.wrap(env, segment, elementSize * values.size(), arena, false);
    }

    /**
     * The bound check compares byte counts. Example: 4-byte elements in a 10-byte buffer allow
     * length 2 (8 bytes) but reject 3 (12 bytes).
     */
    public AussomType readArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "panama.readArray()");
        if (typeSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("panama.readArray(): Only scalar array reads are supported in Phase 1.");
        }

        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(1), "panama.readArray()");
        long length = ((AussomInt)args.get(2)).getValue();
        long needed = typeSpec.layout.byteSize() * length;
        if (needed > buffer.getSize()) {
            throw new aussomException("panama.readArray(): Length " + length + " exceeds the readable element count for this buffer.");
        }

        AussomList ret = new AussomList();
        for (long i = 0; i < length; i++) {
            // Each element is read through a FieldInfo whose offset is i times the element size,
            // against base offset 0 of the buffer.
            ret.add(PanamaSupport.toAussomFieldValue(env, new PanamaSupport.FieldInfo("value", typeSpec, typeSpec.layout, i * typeSpec.layout.byteSize()), buffer.getSegment(), 0L));
        }

        return ret;
    }

    public AussomType readHandleArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(0), "panama.readHandleArray()");
        long length = ((AussomInt)args.get(1)).getValue();
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "panama.readHandleArray()");
        long needed = ValueLayout.ADDRESS.byteSize() * length;
        if (needed > buffer.getSize()) {
            throw new aussomException("panama.readHandleArray(): Length " + length + " exceeds the readable element count for this buffer.");
        }

        AussomList ret = new AussomList();
        // Every slot is wrapped under the same type name, defaulting to "pointer"; a zero slot
        // becomes a handle around a null address.
        for (long i = 0; i < length; i++) {
            MemorySegment ptr = buffer.getSegment().get(ValueLayout.ADDRESS, i * ValueLayout.ADDRESS.byteSize());
            ret.add(PanamaNativeHandle.wrap(env, ptr, typeName));
        }

        return ret;
    }

    public AussomType readStructArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.readStructArray()");
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(1), "panama.readStructArray()");
        long length = ((AussomInt)args.get(2)).getValue();
        long elementSize = layout.getLayout().byteSize();
        long needed = elementSize * length;
        if (needed > buffer.getSize()) {
            throw new aussomException("panama.readStructArray(): Length " + length + " exceeds the readable element count for this buffer.");
        }

        AussomList ret = new AussomList();
        for (long i = 0; i < length; i++) {
            // Each element is a slice of the buffer, not a copy, so writes through a returned
            // struct change the buffer's memory; a null arena is passed to each wrapper.
            ret.add(PanamaNativeStruct.wrap(env, layout, buffer.getSegment().asSlice(i * elementSize, elementSize), null, false));
        }

        return ret;
    }

    // ---------------- unified array model ----------------

    /**
     * arrayType(elementTypeOrNativeArrayType, length = null, ownership = null)
     *
     * The element argument may be either a type descriptor (scalar/struct/pointer/cstring)
     * or a NativeArrayType, which makes the new type a nested array.
     */
    public AussomType arrayType(Environment env, ArrayList<AussomType> args) throws aussomException {
        Linker linker = Linker.nativeLinker();
        AussomType elementArg = args.get(0);

        // A NativeArrayType element reuses that type's element type and is passed on as the nested
        // array, so writeOneElement and readOneElement recurse through it.
        PanamaArrayType nested = null;
        PanamaSupport.TypeSpec elementType;
        if ( elementArg instanceof AussomObject &&
             ((AussomObject)elementArg).getExternObject() instanceof PanamaArrayType ) {
            nested = (PanamaArrayType)((AussomObject)elementArg).getExternObject();
            elementType = nested.getElementType();
        } else {
            elementType = PanamaSupport.parseTypeSpec(linker, elementArg, "panama.arrayType()");
        }

        // Length 0 means unspecified; a missing or null argument leaves it 0, and an explicit 0
        // cannot be told apart. readArrayType refuses such a type, while writeArrayType then
        // accepts any number of values.
        long length = 0;
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            if (!(args.get(1) instanceof AussomInt))
                throw new aussomException("panama.arrayType(): Length must be an int or null.");
            length = ((AussomInt)args.get(1)).getValue();
            if (length < 0)
                throw new aussomException("panama.arrayType(): Length must not be negative.");
        }

        String ownership = null;
        if (args.size() > 2 && !(args.get(2) instanceof AussomNull)) {
            if (!(args.get(2) instanceof AussomString))
                throw new aussomException("panama.arrayType(): Ownership must be a string or null.");
            ownership = ((AussomString)args.get(2)).getValue();
            if (!"borrowed".equals(ownership) && !"owned".equals(ownership))
                throw new aussomException("panama.arrayType(): Ownership must be 'borrowed' or 'owned'.");
        }

        return PanamaArrayType.wrap(env, elementType, length, nested, ownership);
    }

    /** allocArrayType(arrayType, nativeArena) -> NativeBuffer sized by totalByteSize(). */
    public AussomType allocArrayType(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The allocation size comes from PanamaArrayType.totalByteSize, so nested arrays are sized
        // by that class rather than here.
        PanamaArrayType arr = expectArrayType(args.get(0), "panama.allocArrayType()");
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.allocArrayType()");
        arena.ensureOpen("panama.allocArrayType()");
        long size = arr.totalByteSize();
        MemorySegment seg = arena.getArena().allocate(size);
        return PanamaNativeBuffer.wrap(env, seg, size, arena, false);
    }

    /**
     * writeArrayType(arrayType, values, buffer) -> this.
     *
     * values is an AussomList whose length must equal the array length when that length is set.
     * For each element:
     *   - nested arrays: must be an AussomList; recursed.
     *   - scalar: number/bool per scalar kind.
     *   - cstring/pointer: a NativeHandle, NativeBuffer, NativeStruct or null.
     *   - struct: a NativeStruct with a compatible layout.
     */
    public AussomType writeArrayType(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaArrayType arr = expectArrayType(args.get(0), "panama.writeArrayType()");
        if (!(args.get(1) instanceof AussomList))
            throw new aussomException("panama.writeArrayType(): Values must be a list.");
        AussomList values = (AussomList)args.get(1);
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(2), "panama.writeArrayType()");

        long length = arr.getLength();
        // With a set length the value count must match exactly; without one, only the buffer size
        // bounds the write. Example: 8-byte elements need 24 bytes for 3 values, so a 16-byte
        // buffer is rejected before anything is written.
        if (length > 0 && values.size() != length) {
            throw new aussomException("panama.writeArrayType(): Expected " + length + " values, got " + values.size() + ".");
        }

        long elementBytes = arr.elementByteSize();
        long need = elementBytes * values.size();
        if (need > buffer.getSize()) {
            throw new aussomException("panama.writeArrayType(): Buffer is too small: need " + need + " bytes, have " + buffer.getSize() + ".");
        }

        MemorySegment seg = buffer.getSegment();
        long offset = 0;
        for (int i = 0; i < values.size(); i++) {
            writeOneElement(arr, seg, offset, values.getValue().get(i));
            offset += elementBytes;
        }

        // Returns the class instance so calls can be chained.
        return env.getClassInstance();
    }

    /** readArrayType(arrayType, buffer) -> AussomList. */
    public AussomType readArrayType(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaArrayType arr = expectArrayType(args.get(0), "panama.readArrayType()");
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(1), "panama.readArrayType()");

        long length = arr.getLength();
        // Reading needs a known element count, because the buffer alone does not say how many
        // elements it holds.
        if (length <= 0)
            throw new aussomException("panama.readArrayType(): Array type must have a concrete length.");

        long elementBytes = arr.elementByteSize();
        long need = elementBytes * length;
        if (need > buffer.getSize()) {
            throw new aussomException("panama.readArrayType(): Buffer is too small: need " + need + " bytes, have " + buffer.getSize() + ".");
        }

        AussomList out = new AussomList();
        MemorySegment seg = buffer.getSegment();
        long offset = 0;
        for (long i = 0; i < length; i++) {
            out.add(readOneElement(env, arr, seg, offset));
            offset += elementBytes;
        }

        return out;
    }

    private PanamaArrayType expectArrayType(AussomType value, String prefix) throws aussomException {
        if ( value instanceof AussomObject &&
             ((AussomObject)value).getExternObject() instanceof PanamaArrayType )
            return (PanamaArrayType)((AussomObject)value).getExternObject();
        throw new aussomException(prefix + ": Expected NativeArrayType.");
    }

    private void writeOneElement(PanamaArrayType arr, MemorySegment seg, long offset, AussomType value)
        throws aussomException {

        // A nested element must be a list written in place: its items start at this element's
        // offset and are spaced by the inner element size. Example: an inner row at offset 12 with
        // 4-byte items writes to 12, 16 and 20.
        PanamaArrayType nested = arr.getNestedElementArray();
        if (nested != null) {
            if (!(value instanceof AussomList))
                throw new aussomException("panama.writeArrayType(): Nested element must be a list.");
            AussomList inner = (AussomList)value;
            // The inner count is checked only when the nested type has a length; otherwise any
            // inner count is written.
            if (nested.getLength() > 0 && inner.size() != nested.getLength())
                throw new aussomException("panama.writeArrayType(): Nested element expected " + nested.getLength() + " values, got " + inner.size() + ".");
            long innerBytes = nested.elementByteSize();
            long innerOff = offset;
            for (AussomType v : inner.getValue()) {
                writeOneElement(nested, seg, innerOff, v);
                innerOff += innerBytes;
            }
        } else {
            PanamaSupport.TypeSpec spec = arr.getElementType();
            if (spec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
                PanamaSupport.writeScalarValue(spec, seg, offset, value, "panama.writeArrayType()");
            } else if (spec.kind == PanamaSupport.TypeSpec.Kind.CSTRING || spec.kind == PanamaSupport.TypeSpec.Kind.POINTER) {
                // Pointer and cstring elements take an existing address through
                // resolvePointerValue; nothing is allocated, so unlike panama.array a plain script
                // string is not accepted here.
                MemorySegment ptr = resolvePointerValue(value, "panama.writeArrayType()");
                seg.set(ValueLayout.ADDRESS, offset, ptr);
            } else if (spec.isCompositeRecord()) {
                if (!(value instanceof AussomObject) || !(((AussomObject)value).getExternObject() instanceof PanamaNativeStruct))
                    throw new aussomException("panama.writeArrayType(): Struct element must be a NativeStruct.");
                MemorySegment src = ((PanamaNativeStruct)((AussomObject)value).getExternObject()).getSegment();
                long need = spec.layout.byteSize();
                // Copies exactly the layout size; a source of that size is copied whole, a larger
                // one contributes only its first bytes, and a smaller one makes asSlice throw.
                seg.asSlice(offset, need).copyFrom(src.byteSize() == need ? src : src.asSlice(0, need));
            } else {
                throw new aussomException("panama.writeArrayType(): Unsupported element type '" + spec.displayName + "'.");
            }
        }
    }

    private AussomType readOneElement(Environment env, PanamaArrayType arr, MemorySegment seg, long offset)
        throws aussomException {

        PanamaArrayType nested = arr.getNestedElementArray();
        if (nested != null) {
            AussomList out = new AussomList();
            long innerBytes = nested.elementByteSize();
            long innerOff = offset;
            // Reads exactly the nested type's length, so a nested type with no length yields empty
            // inner lists.
            for (long j = 0; j < nested.getLength(); j++) {
                out.add(readOneElement(env, nested, seg, innerOff));
                innerOff += innerBytes;
            }
            return out;
        }

        PanamaSupport.TypeSpec spec = arr.getElementType();
        if (spec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
            PanamaSupport.ScalarKind kind = PanamaSupport.ScalarKind.forSpec(spec);
            return PanamaSupport.readScalarAt(kind, spec.layout, seg, offset);
        } else if (spec.kind == PanamaSupport.TypeSpec.Kind.POINTER) {
            MemorySegment ptr = seg.get(ValueLayout.ADDRESS, offset);
            // The element type's display name becomes the handle's type name.
            return PanamaNativeHandle.wrap(env, ptr, spec.displayName);
        } else if (spec.kind == PanamaSupport.TypeSpec.Kind.CSTRING) {
            MemorySegment ptr = seg.get(ValueLayout.ADDRESS, offset);
            return new AussomString(PanamaSupport.readCString(ptr));
        } else if (spec.isCompositeRecord()) {
            long elementBytes = spec.layout.byteSize();
            MemorySegment view = seg.asSlice(offset, elementBytes);
            // A struct element is a view into the buffer rather than a copy, wrapped with no arena
            // and not owned.
            return PanamaNativeStruct.wrap(env, spec.structLayout, view, null, false);
        }

        throw new aussomException("panama.readArrayType(): Unsupported element type '" + spec.displayName + "'.");
    }

    /**
     * Accepts null, NativeHandle, NativeBuffer or NativeStruct and returns the address of its
     * segment; NativeOut and NativeCallback, allowed as callback user data, are not accepted here.
     */
    private MemorySegment resolvePointerValue(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomNull) {
            return MemorySegment.NULL;
        } else if (value instanceof AussomObject) {
            Object ext = ((AussomObject)value).getExternObject();
            if (ext instanceof PanamaNativeHandle) return ((PanamaNativeHandle)ext).getSegment();
            if (ext instanceof PanamaNativeBuffer) return ((PanamaNativeBuffer)ext).getSegment();
            if (ext instanceof PanamaNativeStruct) return ((PanamaNativeStruct)ext).getSegment();
        }

        throw new aussomException(prefix + ": Expected pointer-shaped value.");
    }

    /**
     * Two modes: with a length, exactly that many slots are read and a null slot becomes ""; with
     * NullTerminated, reading stops at the first null slot or at the buffer's end. Example with
     * three 8-byte slots holding "a", "b" and NULL: NullTerminated gives ["a","b"], while length 3
     * alone gives ["a","b",""].
     */
    public AussomType readCStringArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(0), "panama.readCStringArray()");
        Long length = null;
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            length = ((AussomInt)args.get(1)).getValue();
        }

        boolean nullTerminated = PanamaSupport.optionalBoolArg(args, 2, false, "panama.readCStringArray()");
        if (length == null && !nullTerminated) {
            throw new aussomException("panama.readCStringArray(): Provide Length or set NullTerminated to true.");
        }

        AussomList ret = new AussomList();
        long idx = 0;
        long elementSize = ValueLayout.ADDRESS.byteSize();
        while (length == null || idx < length) {
            long offset = idx * elementSize;
            // Running past the buffer ends the loop quietly in null-terminated mode but throws
            // when only a length was given.
            if (offset + elementSize > buffer.getSize()) {
                if (!nullTerminated) {
                    throw new aussomException("panama.readCStringArray(): Requested element index " + idx + " exceeds the buffer size.");
                }
                break;
            }

            MemorySegment ptr = buffer.getSegment().get(ValueLayout.ADDRESS, offset);
            if (ptr == null || ptr.equals(MemorySegment.NULL)) {
                if (nullTerminated)
                    break;
                ret.add(new AussomString(""));
            } else {
                ret.add(new AussomString(PanamaSupport.readCString(ptr)));
            }

            idx++;
        }

        return ret;
    }

    /**
     * Argument order is type, initial value, arena; arguments 0 and 2 are passed to out() to
     * allocate the slot, then the initial value is written at offset 0 using the slot's own scalar
     * type.
     */
    public AussomType inout(Environment env, ArrayList<AussomType> args) throws aussomException {
        ArrayList<AussomType> outArgs = new ArrayList<>();
        outArgs.add(args.get(0));
        outArgs.add(args.get(2));
        AussomType out = out(env, outArgs);
        PanamaNativeOut nativeOut = (PanamaNativeOut)((AussomObject)out).getExternObject();
        PanamaSupport.writeScalarValue(nativeOut.getValueType(), nativeOut.getSegment(), 0L, args.get(1), "panama.inout()");
        return out;
    }

    /**
     * Same pattern as inout for pointers; an AussomNull initial value leaves the slot as
     * outPointer allocated it. Otherwise the value is converted against the slot's pointer type,
     * with the arena available for any allocation the conversion needs.
     */
    public AussomType inoutPointer(Environment env, ArrayList<AussomType> args) throws aussomException {
        ArrayList<AussomType> outArgs = new ArrayList<>();
        outArgs.add(args.get(0));
        outArgs.add(args.get(2));
        AussomType out = outPointer(env, outArgs);
        if (!(args.get(1) instanceof AussomNull)) {
            PanamaNativeOut nativeOut = (PanamaNativeOut)((AussomObject)out).getExternObject();
            PanamaSupport.TypeSpec pointerType = nativeOut.getValueType();
            MemorySegment ptr = PanamaSupport.convertPointerArg(pointerType, args.get(1), PanamaSupport.expectArena(args.get(2), "panama.inoutPointer()"), "panama.inoutPointer()");
            nativeOut.getSegment().set(ValueLayout.ADDRESS, 0L, ptr);
        }
        return out;
    }

    public AussomType allocStruct(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.allocStruct()");
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(1), "panama.allocStruct()");
        arena.ensureOpen("panama.allocStruct()");
        // A fresh struct backed by new memory from the open arena, not marked owned.
        return PanamaNativeStruct.wrap(env, layout, arena.getArena().allocate(layout.getLayout()), arena, false);
    }

    public AussomType allocArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The arena is checked before the type is parsed, so a closed arena is reported ahead of a
        // bad type; the size is element size times length.
        long length = ((AussomInt)args.get(1)).getValue();
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(2), "panama.allocArray()");
        arena.ensureOpen("panama.allocArray()");
        PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "panama.allocArray()");
        long elementSize = typeSpec.layout.byteSize();
        return PanamaNativeBuffer.wrap(env, arena.getArena().allocate(elementSize * length), elementSize * length, arena, false);
    }

    /**
     * Arguments are type, function, optional user data (callbackWithUserData only) and optional
     * arena, so the arena sits at index 3 with user data and 2 without. Without an arena a private
     * shared arena is created and marked as owned for the wrapper; since an upcall stub stays
     * valid only while its arena is open, the stub's lifetime follows that arena.
     */
    private AussomType createNativeCallback(Environment env, ArrayList<AussomType> args, boolean withUserData) throws aussomException {
        if ( args.get(0) instanceof AussomObject &&
             ((AussomObject)args.get(0)).getExternObject() instanceof PanamaCallbackType ) {
            if (!(args.get(1) instanceof AussomCallback))
                throw new aussomException((withUserData ? "panama.callbackWithUserData()" : "panama.callback()") + ": Expected callback as second argument.");

            PanamaCallbackType callbackType = (PanamaCallbackType)((AussomObject)args.get(0)).getExternObject();
            AussomCallback fn = (AussomCallback)args.get(1);
            AussomType retainedUserData = null;
            PanamaNativeArena arenaWrapper = null;
            Arena arena = null;
            boolean ownsArena = false;
            // User data is validated and only kept on the wrapper; a missing or null value leaves
            // it null.
            if (withUserData && args.size() > 2 && !(args.get(2) instanceof AussomNull)) {
                validatePointerLikeArg(args.get(2), "panama.callbackWithUserData()");
                retainedUserData = args.get(2);
            }

            int arenaIndex = withUserData ? 3 : 2;
            if (args.size() > arenaIndex && !(args.get(arenaIndex) instanceof AussomNull)) {
                arenaWrapper = PanamaSupport.expectArena(args.get(arenaIndex), withUserData ? "panama.callbackWithUserData()" : "panama.callback()");
                arenaWrapper.ensureOpen(withUserData ? "panama.callbackWithUserData()" : "panama.callback()");
                arena = arenaWrapper.getArena();
            } else {
                arena = Arena.ofShared();
                ownsArena = true;
            }

            try {
                // The wrapper is initialized before buildUpcallHandle, which is given the wrapper;
                // the stub is created in the chosen arena from the callback type's descriptor and
                // stored on the wrapper afterwards.
                AussomObject cbObj = PanamaNativeCallback.newWrappedObject(env);
                PanamaNativeCallback wrapper = (PanamaNativeCallback)cbObj.getExternObject();
                wrapper.initialize(env, callbackType, fn, arena, arenaWrapper, ownsArena, retainedUserData);
                java.lang.invoke.MethodHandle mh = PanamaNativeCallback.buildUpcallHandle(wrapper);
                MemorySegment stub = Linker.nativeLinker().upcallStub(mh, callbackType.toFunctionDescriptor(), arena);
                wrapper.setStub(stub);
                return cbObj;
            } catch (java.lang.IllegalCallerException e) {
                // On failure a privately created arena is closed here, since no wrapper will be
                // returned to close it; a caller's arena is left open.
                if (ownsArena && arena != null)
                    arena.close();
                throw new aussomException((withUserData ? "panama.callbackWithUserData()" : "panama.callback()") + ": Illegal native access. Run with --enable-native-access=ALL-UNNAMED or package the jar with Enable-Native-Access: ALL-UNNAMED.");
            } catch (Throwable t) {
                if (ownsArena && arena != null)
                    arena.close();
                throw new aussomException((withUserData ? "panama.callbackWithUserData()" : "panama.callback()") + ": Failed to create native callback. " + t.getMessage());
            }
        }

        throw new aussomException((withUserData ? "panama.callbackWithUserData()" : "panama.callback()") + ": Expected NativeCallbackType as first argument.");
    }

    /**
     * Accepts AussomNull or an object wrapping a handle, buffer, struct, out slot or callback; any
     * other value throws with the list of accepted kinds.
     */
    private void validatePointerLikeArg(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomNull) {
            return;
        } else if (!(value instanceof AussomObject)) {
            throw new aussomException(prefix + ": Expected NativeHandle, NativeBuffer, NativeStruct, NativeOut, NativeCallback, or null for user data.");
        }

        Object ext = ((AussomObject)value).getExternObject();
        if (!(ext instanceof PanamaNativeHandle) &&
            !(ext instanceof PanamaNativeBuffer) &&
            !(ext instanceof PanamaNativeStruct) &&
            !(ext instanceof PanamaNativeOut) &&
            !(ext instanceof PanamaNativeCallback)) {
            throw new aussomException(prefix + ": Expected NativeHandle, NativeBuffer, NativeStruct, NativeOut, NativeCallback, or null for user data.");
        }
    }

    /**
     * The same offset feeds both the bounds check and the read. Example: in an 8-byte buffer a
     * 4-byte scalar at offset 4 needs 8 bytes and is read, at offset 5 it needs 9 and is rejected.
     * ScalarKind.forSpec returning null is reported before any memory is touched.
     */
    public AussomType readScalarAt(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType source = args.get(0);
        long offset = expectLong(args.get(1), "panama.readScalarAt()");
        PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(2), "panama.readScalarAt()");
        if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("panama.readScalarAt(): Only scalar types are supported.");
        }

        PanamaSupport.ScalarKind kind = PanamaSupport.ScalarKind.forSpec(spec);
        if (kind == null) {
            throw new aussomException("panama.readScalarAt(): Unsupported scalar type '" + spec.displayName + "'.");
        }

        MemorySegment seg = resolveScalarAccessSegment(source, offset, spec.layout.byteSize(), "panama.readScalarAt()");
        return PanamaSupport.readScalarAt(kind, spec.layout, seg, offset);
    }

    public AussomType writeScalarAt(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType target = args.get(0);
        long offset = expectLong(args.get(1), "panama.writeScalarAt()");
        PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(2), "panama.writeScalarAt()");
        if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("panama.writeScalarAt(): Only scalar types are supported.");
        }

        MemorySegment seg = resolveScalarAccessSegment(target, offset, spec.layout.byteSize(), "panama.writeScalarAt()");
        PanamaSupport.writeScalarValue(spec, seg, offset, args.get(3), "panama.writeScalarAt()");
        // Returns AussomNull rather than the class instance.
        return new AussomNull();
    }

    public AussomType structFromHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.structFromHandle()");
        AussomType source = args.get(1);
        // The optional third argument marks the struct as owned and defaults to false.
        boolean owned = PanamaSupport.optionalBoolArg(args, 2, false, "panama.structFromHandle()");
        if (source instanceof AussomNull) {
            throw new aussomException("panama.structFromHandle(): Handle must not be null.");
        }
        if ( !(source instanceof AussomObject) ||
             !(((AussomObject)source).getExternObject() instanceof PanamaNativeHandle) ) {
            throw new aussomException("panama.structFromHandle(): Expected NativeHandle.");
        }

        PanamaNativeHandle handle = (PanamaNativeHandle)((AussomObject)source).getExternObject();
        MemorySegment seg = handle.getSegment();
        if (seg == null || seg.equals(MemorySegment.NULL)) {
            throw new aussomException("panama.structFromHandle(): Handle is null.");
        }

        long layoutSize = layout.getLayout().byteSize();
        // The raw address has no size, so it is reinterpreted to exactly the layout size; the
        // struct is a view of that memory, not a copy.
        MemorySegment view = seg.reinterpret(layoutSize);
        return PanamaNativeStruct.wrap(env, layout, view, null, owned);
    }

    public AussomType structFromBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeStructLayout layout = PanamaSupport.expectStructLayout(args.get(0), "panama.structFromBuffer()");
        PanamaNativeBuffer buffer = PanamaSupport.expectNativeBuffer(args.get(1), "panama.structFromBuffer()");
        long needed = layout.getLayout().byteSize();
        // A larger buffer is fine; the struct views its first layout-size bytes without copying.
        if (buffer.getSize() < needed) {
            throw new aussomException("panama.structFromBuffer(): Buffer size " + buffer.getSize() + " is smaller than layout size " + needed + ".");
        }

        MemorySegment view = buffer.getSegment().asSlice(0, needed);
        return PanamaNativeStruct.wrap(env, layout, view, null, false);
    }

    private long expectLong(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException(prefix + ": Expected int argument.");
        }

        return ((AussomInt)value).getValue();
    }

    /**
     * Turns a raw function address into a callable function using the given type's descriptor.
     * Checks run in order: null, not a handle, null address, then the function type; the optional
     * third argument labels the function and defaults to "function-pointer".
     */
    public AussomType bindFunctionPointer(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType handleArg = args.get(0);
        if (handleArg instanceof AussomNull) {
            throw new aussomException("panama.bindFunctionPointer(): Handle must not be null.");
        }
        if ( !(handleArg instanceof AussomObject) ||
             !(((AussomObject)handleArg).getExternObject() instanceof PanamaNativeHandle) ) {
            throw new aussomException("panama.bindFunctionPointer(): Expected NativeHandle.");
        }

        MemorySegment segment = ((PanamaNativeHandle)((AussomObject)handleArg).getExternObject()).getSegment();
        if (segment == null || segment.equals(MemorySegment.NULL)) {
            throw new aussomException("panama.bindFunctionPointer(): Handle is null.");
        }

        if ( !(args.get(1) instanceof AussomObject) ||
             !(((AussomObject)args.get(1)).getExternObject() instanceof PanamaFunctionType) ) {
            throw new aussomException("panama.bindFunctionPointer(): Expected NativeFunctionType as second argument.");
        }

        PanamaFunctionType functionType = (PanamaFunctionType)((AussomObject)args.get(1)).getExternObject();
        String symbolName = PanamaSupport.optionalStringArg(args, 2, "function-pointer", "panama.bindFunctionPointer()");
        try {
            Linker linker = Linker.nativeLinker();
            java.lang.invoke.MethodHandle handle = linker.downcallHandle(segment, functionType.toFunctionDescriptor());
            return PanamaNativeFunction.wrap(env, symbolName, functionType, handle);
        } catch (java.lang.IllegalCallerException e) {
            throw new aussomException("panama.bindFunctionPointer(): Illegal native access. Run with --enable-native-access=ALL-UNNAMED.");
        } catch (Throwable t) {
            throw new aussomException("panama.bindFunctionPointer(): Failed to build downcall handle: " + t.getMessage());
        }
    }

    /**
     * Stores the callback under a non-empty key in the registry chosen by the optional third
     * argument, and returns the class instance for chaining.
     */
    public AussomType retainCallback(Environment env, ArrayList<AussomType> args) throws aussomException {
        String key = expectNonEmptyString(args.get(0), "panama.retainCallback()");
        PanamaNativeCallback callback = expectCallback(args.get(1), "panama.retainCallback()");
        PanamaCallbackRegistry registry = resolveRegistry(args, 2, "panama.retainCallback()");
        registry.retain(key, callback);
        return env.getClassInstance();
    }

    public AussomType releaseCallback(Environment env, ArrayList<AussomType> args) throws aussomException {
        String key = expectNonEmptyString(args.get(0), "panama.releaseCallback()");
        PanamaCallbackRegistry registry = resolveRegistry(args, 1, "panama.releaseCallback()");
        // Returns the bool that the registry's release reports for this key.
        return new AussomBool(registry.release(key));
    }

    public AussomType hasRetainedCallback(Environment env, ArrayList<AussomType> args) throws aussomException {
        String key = expectNonEmptyString(args.get(0), "panama.hasRetainedCallback()");
        // Passes false so a closed arena's registry can still be queried; retain and release
        // require an open arena.
        PanamaCallbackRegistry registry = resolveRegistry(args, 1, "panama.hasRetainedCallback()", false);
        return new AussomBool(registry.contains(key));
    }

    private PanamaCallbackRegistry resolveRegistry(ArrayList<AussomType> args, int scopeIndex, String prefix) throws aussomException {
        return resolveRegistry(args, scopeIndex, prefix, true);
    }

    /**
     * A missing or null scope selects the global registry; a NativeArena or NativeLibrary scope
     * uses that object's own registry, so the same key can exist in several scopes.
     */
    private PanamaCallbackRegistry resolveRegistry(ArrayList<AussomType> args, int scopeIndex, String prefix, boolean requireOpenArena) throws aussomException {
        if (args.size() > scopeIndex && !(args.get(scopeIndex) instanceof AussomNull)) {
            AussomType scope = args.get(scopeIndex);
            if (!(scope instanceof AussomObject))
                throw new aussomException(prefix + ": Scope must be a NativeArena, NativeLibrary, or null.");
            Object ext = ((AussomObject)scope).getExternObject();
            if (ext instanceof PanamaNativeArena) {
                PanamaNativeArena arena = (PanamaNativeArena)ext;
                if (requireOpenArena)
                    arena.ensureOpen(prefix);
                return arena.callbackRegistry();
            }
            if (ext instanceof PanamaNativeLibrary) {
                return ((PanamaNativeLibrary)ext).callbackRegistry();
            }
            throw new aussomException(prefix + ": Scope must be a NativeArena, NativeLibrary, or null.");
        }

        return PanamaCallbackRegistry.global();
    }

    /**
     * Null and empty strings are both rejected, so keys are always non-empty.
     */
    private String expectNonEmptyString(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomString)) {
            throw new aussomException(prefix + ": Expected string argument.");
        }

        String s = ((AussomString)value).getValue();
        if (s == null || s.isEmpty()) {
            throw new aussomException(prefix + ": String argument must not be empty.");
        }

        return s;
    }

    private PanamaNativeCallback expectCallback(AussomType value, String prefix) throws aussomException {
        if ( value instanceof AussomObject &&
             ((AussomObject)value).getExternObject() instanceof PanamaNativeCallback ) {
            return (PanamaNativeCallback)((AussomObject)value).getExternObject();
        }

        throw new aussomException(prefix + ": Expected NativeCallback argument.");
    }

    /**
     * Bounds depend on the source: a buffer is checked against its recorded size; a struct or out
     * slot is checked against its segment size only when that size is above zero; a handle has no
     * size and is reinterpreted to exactly offset plus scalar size. Example: a handle with offset
     * 8 and a 4-byte scalar yields a 12-byte view.
     */
    private MemorySegment resolveScalarAccessSegment(AussomType source, long offset, long scalarBytes, String prefix) throws aussomException {
        if (offset < 0) {
            throw new aussomException(prefix + ": Offset must not be negative.");
        }

        if (!(source instanceof AussomObject)) {
            throw new aussomException(prefix + ": Expected NativeBuffer, NativeStruct, NativeHandle, or NativeOut.");
        }

        Object ext = ((AussomObject)source).getExternObject();
        long needed = offset + scalarBytes;
        if (ext instanceof PanamaNativeBuffer) {
            PanamaNativeBuffer buf = (PanamaNativeBuffer)ext;
            if (needed > buf.getSize()) {
                throw new aussomException(prefix + ": Scalar access at offset " + offset + " extends past buffer size " + buf.getSize() + ".");
            }
            return buf.getSegment();
        } else if (ext instanceof PanamaNativeStruct) {
            MemorySegment seg = ((PanamaNativeStruct)ext).getSegment();
            long size = seg.byteSize();
            if (size > 0 && needed > size) {
                throw new aussomException(prefix + ": Scalar access at offset " + offset + " extends past struct size " + size + ".");
            }
            return seg;
        } else if (ext instanceof PanamaNativeOut) {
            MemorySegment seg = ((PanamaNativeOut)ext).getSegment();
            long size = seg.byteSize();
            if (size > 0 && needed > size) {
                throw new aussomException(prefix + ": Scalar access at offset " + offset + " extends past NativeOut size " + size + ".");
            }
            return seg;
        } else if (ext instanceof PanamaNativeHandle) {
            MemorySegment seg = ((PanamaNativeHandle)ext).getSegment();
            if (seg == null || seg.equals(MemorySegment.NULL)) {
                throw new aussomException(prefix + ": Handle is null.");
            }
            return seg.reinterpret(needed);
        }

        throw new aussomException(prefix + ": Expected NativeBuffer, NativeStruct, NativeHandle, or NativeOut.");
    }

    public AussomType buffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The byte count from the first argument is both the allocation size and the size recorded
        // on the buffer, which later bound checks use.
        long byteSize = ((AussomInt)args.get(0)).getValue();
        if ( args.get(1) instanceof AussomObject &&
             ((AussomObject)args.get(1)).getExternObject() instanceof PanamaNativeArena ) {
            PanamaNativeArena arena = (PanamaNativeArena)((AussomObject)args.get(1)).getExternObject();
            arena.ensureOpen("panama.buffer()");
            return PanamaNativeBuffer.wrap(env, arena.getArena().allocate(byteSize), byteSize, arena, false);
        }

        throw new aussomException("panama.buffer(): Expected NativeArena as second argument.");
    }

    public AussomType fromBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        if ( args.get(1) instanceof AussomObject &&
             ((AussomObject)args.get(1)).getExternObject() instanceof PanamaNativeArena ) {
            PanamaNativeArena arena = (PanamaNativeArena)((AussomObject)args.get(1)).getExternObject();
            arena.ensureOpen("panama.fromBuffer()");
            // Copies the script-side bytes from getBufferBytes into fresh native memory of the
            // same length from the given arena.
            byte[] bytes = PanamaSupport.getBufferBytes(args.get(0), "panama.fromBuffer()");
            MemorySegment segment = arena.getArena().allocate(bytes.length);
            segment.copyFrom(MemorySegment.ofArray(bytes));
            return PanamaNativeBuffer.wrap(env, segment, bytes.length, arena, false);
        }

        throw new aussomException("panama.fromBuffer(): Expected NativeArena as second argument.");
    }

    private AussomType wrapOwnedHandle(Environment env, ArrayList<AussomType> args, String ownership, String prefix) throws aussomException {
        String typeName = PanamaSupport.optionalStringArg(args, 1, "pointer", prefix);
        // Nullable defaults to true; when false, a null or zero address is rejected and the error
        // names the type and ownership.
        boolean nullable = PanamaSupport.optionalBoolArg(args, 2, true, prefix);
        MemorySegment segment = convertHandleSource(args.get(0), prefix);
        if (!nullable && (segment == null || segment.equals(MemorySegment.NULL))) {
            throw new aussomException(prefix + ": Return value for type '" + typeName + "' with ownership '" + ownership + "' must not be null.");
        }

        return PanamaNativeHandle.wrap(env, segment, typeName, ownership, nullable);
    }

    /**
     * AussomNull maps to a null address; handles, buffers and structs give their segment. Other
     * objects, including NativeOut and NativeCallback, are rejected.
     */
    private MemorySegment convertHandleSource(AussomType source, String prefix) throws aussomException {
        if (source instanceof AussomNull) {
            return MemorySegment.NULL;
        } else if (!(source instanceof AussomObject)) {
            throw new aussomException(prefix + ": Could not create a native handle from the provided source.");
        }

        Object ext = ((AussomObject)source).getExternObject();
        if (ext instanceof PanamaNativeHandle) {
            return ((PanamaNativeHandle)ext).getSegment();
        } else if (ext instanceof PanamaNativeBuffer) {
            return ((PanamaNativeBuffer)ext).getSegment();
        } else if (ext instanceof PanamaNativeStruct) {
            return ((PanamaNativeStruct)ext).getSegment();
        }

        throw new aussomException(prefix + ": Could not create a native handle from the provided source.");
    }
}
