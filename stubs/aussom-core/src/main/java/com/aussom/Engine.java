/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astStatementList;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.Lang;
import com.aussom.stdlib.console;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interpreter: holds the parsed classes and include paths, parses files and script text,
 * and runs programs (see README.md for the language).
 */
public class Engine {
    private static final String PARSE_ERROR = "Engine.evalLine: parse error";
    /** The names of the universe classes, read once by classKnown. */
    private static volatile Set<String> universeClassNames = null;

    private final SecurityManagerInt secman;
    private final Map<String, astClass> classes = new ConcurrentHashMap<>();
    private final List<astClass> classOrder = new ArrayList<>();
    private final List<String> includePaths = new ArrayList<>();
    /** Include search list in the order added: "f:dir" for a folder, "r:dir" for a resource folder. */
    private final List<String> searchPath = new ArrayList<>();
    private final Set<String> included = new HashSet<>();
    private final List<String> mainArgs = new ArrayList<>();
    final Map<astClass, AussomObject> staticInstances = new ConcurrentHashMap<>();

    private EngineRunMode runMode = EngineRunMode.RUN;
    private boolean loadExternClasses = true;
    private int parseErrorCount = 0;
    private boolean universeLoaded = false;
    private String scriptFileName = "script";
    private String mainFile = null;
    private astClass scriptClass = null;
    private Environment scriptEnv = null;
    private CallStack mainCallStack = new CallStack(null, null, "main", "", 0);

    /**
     * @param secman Security manager; its props decide what scripts may do.
     */
    public Engine(SecurityManagerInt secman) throws Exception {
        this.secman = secman;
    }

    /** True when the security manager grants the permission key. */
    public boolean allowed(String key) {
        return this.secman instanceof SecurityManagerImpl s && s.allowed(key);
    }

    /** Appends a filesystem folder to the include search list (it need not exist). */
    public void addIncludePath(String dir) {
        this.includePaths.add(dir);
        this.searchPath.add("f:" + dir);
    }

    /** Appends a classpath resource folder, e.g. "/com/jalsalix/aussom/stdlib/aus", to the include search list. */
    public void addResourceIncludePath(String resDir) throws aussomException {
        this.searchPath.add("r:" + resDir);
    }

    /** The filesystem include folders in order. */
    public List<String> getIncludePaths() {
        return this.includePaths;
    }

    /** Arguments passed to main(args) by run(). */
    public void addMainArgs(List<String> args) throws aussomException {
        this.mainArgs.addAll(args);
    }

    public void setEngineRunMode(EngineRunMode m) throws aussomException {
        this.runMode = m;
    }

    public EngineRunMode getEngineRunMode() {
        return this.runMode;
    }

    /** With false, extern classes are parsed but their Java classes are never loaded. */
    public void setLoadExternClasses(boolean load) throws aussomException {
        this.loadExternClasses = load;
    }

    public boolean getLoadExternClasses() {
        return this.loadExternClasses && this.runMode != EngineRunMode.DOC;
    }

    /** Name stamped on script-mode nodes and used in messages. */
    public void setScriptFileName(String name) throws aussomException {
        this.scriptFileName = name;
    }

    /**
     * Turns script mode on (needs the permission "aussom.script.mode.enable") or off. On creates
     * the synthetic script class whose main body holds the top-level statements.
     */
    public void setScriptMode(boolean on) throws aussomException {
        if (!on) {
            this.scriptClass = null;
            return;
        }
        if (!allowed("aussom.script.mode.enable")) {
            throw new aussomException("Engine.setScriptMode(): Script mode is not allowed by the security manager.");
        }
        astClass sc = new astClass("script");
        sc.setEngine(this);
        sc.getAllFunctions().add(new astFunctDef("main", new astFunctDefArgsList(), new astStatementList()));
        this.scriptClass = sc;
        this.scriptEnv = null;
    }

    /** The synthetic script class, or null when script mode is off. */
    public astClass getScriptClass() throws aussomException {
        return this.scriptClass;
    }

    /** True when any parse error was reported. */
    public boolean hasParseErrors() throws aussomException {
        return this.parseErrorCount > 0;
    }

    /** Reports a parse error through the console as "line N, col M: message". */
    void parseError(String fileName, boolean include, int line, int col, String msg) {
        this.parseErrorCount++;
        console.get().err("line " + line + ", col " + col + ": " + msg + (include ? " (in " + fileName + ")" : ""));
    }

    /**
     * Script mode: parses src as top-level statements and classes and runs the statements in the
     * persistent script context.
     * @param src The source text.
     * @param lineOffset Line number of the first line of src, so that a file whose shebang line
     *                   was blanked keeps its line numbers when passed with 1 (0 counts as 1).
     * @return Null, or an AussomException value when the code raised an error.
     * @throws aussomException On a parse error ("Engine.evalLine: parse error").
     */
    public AussomType evalLine(String src, int lineOffset) throws aussomException {
        if (this.scriptClass == null) {
            throw new aussomException("Engine.evalLine(): Script mode is not enabled.");
        }
        astStatementList stmts = new astStatementList();
        parseChecked(this.scriptFileName, src, Math.max(lineOffset, 1) - 1, false, stmts);
        if (this.runMode == EngineRunMode.DOC) return new AussomNull();
        if (this.scriptEnv == null) {
            this.scriptEnv = new Environment(this);
            this.scriptEnv.setEnvironment(new AussomObject(this.scriptClass), new Members(),
                    new CallStack(null, null, "script", this.scriptFileName, 0));
        }
        try {
            Interpreter.execBlock(stmts, this.scriptEnv);
        } catch (aussomException e) {
            if (!e.hasAussomStackTrace()) {
                e.setAussomStackTrace(e.getMessage() + this.scriptEnv.getCallStack().trace());
            }
            return new AussomException(e.getAussomStackTrace());
        }
        return new AussomNull();
    }

    /**
     * Parses content: class declarations are registered with scriptName as file name, includes
     * are followed and top-level statements are appended to target. Parse errors go to
     * console.err and set hasParseErrors(); the classes parsed so far remain.
     */
    public void parseStatements(String scriptName, String content, int lineOffset, astStatementList target) throws aussomException {
        new Parser(this, scriptName, content, lineOffset, false).parse(target);
    }

    /**
     * Reads and parses a program file and its includes.
     * @param fileName The file.
     * @throws aussomException When it has parse errors (message contains "Engine.evalLine: parse error").
     * @throws Exception When it can't be read.
     */
    public void parseFile(String fileName) throws Exception {
        String src = Util.read(fileName);
        if (this.mainFile == null) this.mainFile = fileName;
        this.included.add(new File(fileName).getAbsolutePath());
        parseChecked(fileName, src, 0, false, null);
    }

    /** Parses like parseStatements and raises "Engine.evalLine: parse error in fileName" when it reported any. */
    private void parseChecked(String fileName, String src, int lineOffset, boolean include, astStatementList target)
            throws aussomException {
        int errs = this.parseErrorCount;
        new Parser(this, fileName, src, lineOffset, include).parse(target);
        if (this.parseErrorCount > errs) throw new aussomException(PARSE_ERROR + " in " + fileName);
    }

    /**
     * Runs the program: the first class of the main file with a main function is instantiated and
     * main(args) is called with the main args as a list of strings.
     */
    public void run() throws aussomException {
        if (this.runMode == EngineRunMode.DOC) return;
        for (astClass c : getClassByFileNameAndPath(this.mainFile)) {
            List<astFunctDef> mains = c.getFunctionsByName("main");
            if (mains.isEmpty()) continue;
            Environment env = new Environment(this);
            AussomObject obj = Interpreter.instantiate(env, c, new ArrayList<>());
            List<AussomType> args = new ArrayList<>();
            if (mains.get(0).getMaxArity() > 0) {
                AussomList lst = new AussomList();
                for (String a : this.mainArgs) lst.add(new AussomString(a));
                args.add(lst);
            }
            Interpreter.callFunction(env, obj, "main", args, false);
            return;
        }
        throw new aussomException("Engine.run(): No class with a main function found in " + this.mainFile + ".");
    }

    /** Loads the core classes (console, value classes, Buffer, Date) from the Lang includes. */
    public synchronized void loadUniverseClasses() throws aussomException {
        this.universeLoaded = true;
        for (String name : Lang.UNIVERSE) {
            String src = Lang.get().getLangIncludes().get(name);
            if (src == null || !this.included.add("lang:" + name)) continue;
            parseChecked(name, src, 0, true, null);
        }
    }

    /**
     * Resolves and parses an include: the Lang include map, then the include paths in the order
     * added, then the including file's folder. Each file is parsed once.
     * @param name Dotted name, e.g. "file" or "a.b.C".
     * @param fromFile The including file.
     * @return False when not found.
     */
    synchronized boolean include(String name, String fromFile) throws aussomException {
        String rel = name.replace('.', '/') + ".aus";
        String alt = name.replace('.', '/') + "/" + name.substring(name.lastIndexOf('.') + 1) + ".aus";
        String src = Lang.get().getLangIncludes().get(rel);
        if (src != null) return includeSource("lang:" + rel, rel, src);
        List<String> paths = new ArrayList<>(this.searchPath);
        File parent = fromFile == null ? null : new File(fromFile).getAbsoluteFile().getParentFile();
        if (parent != null && parent.isDirectory()) paths.add("f:" + parent.getPath());
        for (String p : paths) {
            String dir = p.substring(2);
            for (String r : new String[] { rel, alt }) {
                if (p.startsWith("r:")) {
                    String res = (dir.endsWith("/") ? dir : dir + "/") + r;
                    src = Util.loadResource(res);
                    if (src != null) return includeSource(res, res, src);
                } else {
                    File f = new File(dir, r);
                    if (f.isFile()) {
                        try {
                            return includeSource(f.getAbsolutePath(), f.getAbsolutePath(), Util.read(f.getPath()));
                        } catch (java.io.IOException e) {
                            throw new aussomException("include " + name + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean includeSource(String key, String fileName, String src) throws aussomException {
        if (this.included.add(key)) new Parser(this, fileName, src, 0, true).parse(null);
        return true;
    }

    /** Registers a parsed class; a later class with the same name replaces the earlier one. */
    void registerClass(astClass c) {
        c.setEngine(this);
        synchronized (this.classOrder) {
            astClass old = this.classes.put(c.getName(), c);
            if (old != null) this.classOrder.remove(old);
            this.classOrder.add(c);
        }
    }

    /**
     * True when the class was parsed here or is a universe class, which a run finds without an
     * include but a DOC-mode parse does not load.
     */
    boolean classKnown(String name) throws aussomException {
        if (this.classes.containsKey(name)) return true;
        if (universeClassNames == null) {
            try {
                Engine u = new Engine(this.secman);
                u.loadUniverseClasses();
                universeClassNames = u.classes.keySet();
            } catch (Exception e) {
                throw new aussomException(e.getMessage(), e);
            }
        }
        return universeClassNames.contains(name);
    }

    /** Every known class by simple name, in the order parsed. */
    public Map<String, astClass> getClasses() throws aussomException {
        Map<String, astClass> ret = new LinkedHashMap<>();
        synchronized (this.classOrder) {
            for (astClass c : this.classOrder) ret.put(c.getName(), c);
        }
        return ret;
    }

    /** The class with the simple name, or null. Loads the universe classes on first need. */
    public astClass getClassByName(String name) throws aussomException {
        astClass c = this.classes.get(name);
        if (c == null && !this.universeLoaded && this.runMode != EngineRunMode.DOC) {
            loadUniverseClasses();
            c = this.classes.get(name);
        }
        return c;
    }

    /** The classes whose file name equals the argument (never the script class). */
    public List<astClass> getClassByFileNameAndPath(String fileName) throws aussomException {
        List<astClass> ret = new ArrayList<>();
        for (astClass c : getClasses().values()) {
            if (c.getFileName() != null && c.getFileName().equals(fileName)) ret.add(c);
        }
        return ret;
    }

    /**
     * A new instance of the named script class, with its extern Java object, without
     * constructor arguments.
     */
    public AussomObject instantiateObject(String className) throws aussomException {
        astClass c = getClassByName(className);
        if (c == null) throw new aussomException("Engine.instantiateObject(): Class '" + className + "' not found.");
        return Interpreter.instantiate(new Environment(this), c, new ArrayList<>());
    }

    /** Starts a fresh main call stack. */
    public void newMainCallstack() throws aussomException {
        this.mainCallStack = new CallStack(null, null, "main", this.mainFile == null ? "" : this.mainFile, 0);
    }

    public CallStack getMainCallStack() {
        return this.mainCallStack;
    }
}
