package com.jalsalix.aussom;

import com.aussom.Engine;
import com.aussom.SecurityManagerImpl;
import com.aussom.Util;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.Lang;
import com.aussom.stdlib.console;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomOs;
import com.jalsalix.aussom.stdlib.AussomPanama;
import com.jalsalix.aussom.stdlib.CliUnitTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Aussom language configuration class. This class has static methods that are
 * used by the different forms of Aussom; console, file, and test.
 */
public class AussomLang {
    private SecurityManagerImpl secman;
    /** When non-null, overrides the code-source based jar detection. */
    private Boolean runningJarOverride = null;

    public AussomLang() {
        // Runs for every instance and writes into the process-wide Lang include map, so later
        // instances overwrite the same entry.
        init();
    }

    private void init() {
        this.secman = new AussomLangSecurityManager();
        // Called before any engine is built so native libraries can be found later.
        AussomPanama.ensureWindowsDllSearchPath();
        // Lets AJI call public members of classes that are not public. It needs the launcher's
        // --add-opens=java.base/jdk.internal.module=ALL-UNNAMED; without it scripts still run.
        try {
            ModuleOpener.openAllToUnnamed();
        } catch (RuntimeException e) {
            // Started without the flag: AJI reaches members of public classes only.
        }

        // Add the library Aussom includes
        Lang.get().getLangIncludes().put(
                "file.aus",
                Util.loadResource("/com/jalsalix/aussom/stdlib/aus/file.aus"));
    }

    /**
     * When {@code true}, resolves standard-library Aussom sources using resource includes (same as running from a jar).
     *
     * @param value whether to treat this as a packaged (jar) layout
     * @return this instance
     */
    public AussomLang setRunningJar(boolean value) {
        runningJarOverride = value;
        return this;
    }

    /**
     * This function will get the assembly path.
     * @return The path to the application assembly.
     */
    public static String getAssemblyPath() {
        // The code-source path is URL-encoded, so it is decoded first, for example so spaces
        // from %20 are restored; a literal plus is kept, not read as a space. The parent
        // directory plus separator is the base for the bundle's modules, lib and libs folders.
        return new File(URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"))).getParent()
                + System.getProperty("file.separator");
    }

    /**
     * Executes an Aussom script file.
     * @param ScriptFile String file path to script file.
     * @return 0 on success, 1 on runtime failure and 2 on parse or setup failure.
     */
    public int runScript(String ScriptFile) {
        return runScript(ScriptFile, new ArrayList<>(), false);
    }

    /**
     * Executes an Aussom script file.
     * @param ScriptFile String file path to script file.
     * @param ScriptArgs Program arguments.
     * @return 0 on success, 1 on runtime failure and 2 on parse or setup failure.
     */
    public int runScript(String ScriptFile, List<String> ScriptArgs) {
        return runScript(ScriptFile, ScriptArgs, false);
    }

    /**
     * Executes an Aussom script file.
     *
     * @param ScriptFile String file path to script file.
     * @param ScriptArgs Program arguments.
     * @param ScriptMode True for script-mode eval (used for .auss and shebang scripts).
     * @return 0 on success, 1 on runtime failure and 2 on parse or setup failure.
     */
    public int runScript(String ScriptFile, List<String> ScriptArgs, boolean ScriptMode) {
        // Stays 0 unless an exception or an exception result sets it.
        int result = 0;
        try {
            Engine eng = setupEngine();

            if (ScriptMode) {
                String src = Util.read(ScriptFile);
                // The shebang line is replaced by a newline, so engine line numbers still match
                // the file.
                src = stripShebang(src);
                eng.setScriptFileName(new File(ScriptFile).getName());
                eng.setScriptMode(true);
                // Inject args = [...] so script-mode files can read argv directly.
                eng.evalLine(buildArgsBindingPrelude(ScriptArgs), 0);
                AussomType scriptResult = eng.evalLine(src, 1);
                // In script mode a runtime error comes back as a result value instead of a thrown
                // exception, so it is checked here.
                if (scriptResult != null && scriptResult.isEx()) {
                    console.get().err(((AussomException) scriptResult).getText());
                    result = 1;
                }
            } else {
                eng.addMainArgs(ScriptArgs);
                eng.parseFile(ScriptFile);
                eng.run();
            }
        } catch (aussomException e) {
            console.get().err(e.getAussomStackTrace());
            // Distinguish parse/lex failures (exit 2) from runtime failures (exit 1).
            String msg = e.getMessage();
            // Exit code 2 rests on this exact message text; if the engine changes the wording,
            // parse errors fall back to 1.
            if (msg != null && msg.contains("Engine.evalLine: parse error")) {
                result = 2;
            } else {
                result = 1;
            }
        }
        catch (Exception e) {
            console.get().err(Util.stackTraceToString(e));
            // Any other exception, including IO and setup errors, is reported as 2.
            result = 2;
        }

        return result;
    }

    /**
     * Sets up the engine environment. Includes setting include paths, jar files, and other important
     * settings needed by the Aussom engine to run.
     * @return Engine The configured engine.
     */
    private Engine setupEngine() throws Exception {
        // Include paths are searched in the order added: project modules, system globals, bundle
        // folders, local modules, the standard library, then the current directory.
        Engine eng = new Engine(this.secman);
        eng.addIncludePath(".aussom/modules");
        eng.addIncludePath(AussomOs.getSystemGlobalsPath());
        addBundleIncludePaths(eng);
        eng.addIncludePath("modules");
        eng.loadUniverseClasses();
        // A jar has no source tree, so the standard library is read from classpath resources there
        // and from the src folder otherwise.
        if (isRunningJar()) {
            eng.addResourceIncludePath("/com/jalsalix/aussom/stdlib/aus");
        } else {
            eng.addIncludePath("src/com/jalsalix/aussom/stdlib/aus");
        }
        eng.addIncludePath(".");

        return eng;
    }

    public int runTest(String ScriptFile, boolean RunAll) {
        return runTest(ScriptFile, RunAll, null, null);
    }

    /**
     * Executes a unit test file.
     * @param ScriptFile String file path to script file.
     * @param RunAll True if you want to run all unit tests in file/folder and False to just run the unit tests in the
     *               file specified in the {@code ScriptFile} value.
     * @param IncludeTags Tags to include, or null/empty for no filter.
     * @param ExcludeTags Tags to exclude, or null/empty for no filter.
     * @return Exit code. 0 on Success and 1 on failure.
     */
    public int runTest(String ScriptFile, boolean RunAll, Set<String> IncludeTags, Set<String> ExcludeTags) {
        // Starts as failure, so any exception before runTests returns 1.
        int result = 1;
        try
        {
            CliUnitTestRunner testRunner = new CliUnitTestRunner(new TestAussomLangSecurityManager(), ScriptFile, "Run unit tests");
            if (IncludeTags != null && !IncludeTags.isEmpty()) {
                // Copied into a LinkedHashSet so the runner gets its own set in insertion order.
                testRunner.setIncludeTags(new LinkedHashSet<String>(IncludeTags));
            }
            if (ExcludeTags != null && !ExcludeTags.isEmpty()) {
                testRunner.setExcludeTags(new LinkedHashSet<String>(ExcludeTags));
            }
            // Must keep the same include order as setupEngine so tests resolve modules the way
            // runScript does.
            testRunner.addIncludePath(".aussom/modules");
            testRunner.addIncludePath(AussomOs.getSystemGlobalsPath());
            addBundleIncludePaths(testRunner);
            testRunner.addIncludePath("modules");
            testRunner.loadUniverseClasses();
            if (isRunningJar()) {
                testRunner.addResourceIncludePath("/com/jalsalix/aussom/stdlib/aus");
            } else {
                testRunner.addIncludePath("src/com/jalsalix/aussom/stdlib/aus");
            }
            testRunner.addIncludePath(".");
            testRunner.parseFile(ScriptFile);

            // RunAll loads test classes from everything parsed; otherwise only classes in the
            // named file run.
            if (RunAll) {
                testRunner.loadAllTestClasses();
            } else {
                testRunner.loadTestClasses(ScriptFile);
            }

            result = testRunner.runTests();
        } catch (aussomException e) {
            console.get().err(e.getAussomStackTrace());
        } catch (Exception e) {
            console.get().err(Util.stackTraceToString(e));
        }
        return result;
    }

    /**
     * Takes Engine, so it also accepts the test runner.
     */
    private static void addBundleIncludePaths(Engine eng) {
        String assembly = getAssemblyPath();
        eng.addIncludePath(assembly + "modules");
        eng.addIncludePath(assembly + "lib");
        eng.addIncludePath(assembly + "libs");
    }

    /**
     * Determines if Aussom is running in a jar.
     * @return True if yes and false if no.
     */
    public boolean isRunningJar() {
        // An explicit setRunningJar value always wins over code-source detection.
        if (this.runningJarOverride != null) {
            return this.runningJarOverride.booleanValue();
        }
        String jarPath = null;
        try {
            jarPath = AussomLang.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // An exploded class directory, or a failed lookup, counts as not running from a jar.
        if (jarPath == null || !jarPath.endsWith(".jar")) {
            return false;
        }

        return true;
    }

    // --- Shebang + .auss detection helpers.

    /**
     * Strips a leading POSIX shebang line. When the script starts with {@code #!}, everything
     * up to and including the first newline is replaced by a single newline so line numbers
     * stay the same; a script that is only a shebang line becomes {@code ""}.
     *
     * @param src Source text.
     * @return Source with the shebang line removed (or {@code src} unchanged).
     */
    public static String stripShebang(String src) {
        // Null and one-character input come back unchanged.
        if (src == null || src.length() < 2) {
            return src;
        }
        if (src.charAt(0) != '#' || src.charAt(1) != '!') {
            return src;
        }
        int nl = src.indexOf('\n');
        if (nl < 0) {
            // A file that is only a shebang with no newline has no body left.
            return "";
        }
        // A CRLF file keeps working since the split is at the first newline; the carriage return
        // goes with the removed line.
        return "\n" + src.substring(nl + 1);
    }

    /**
     * Returns true when the given file's first line starts with {@code #!}.
     *
     * @param f File to inspect.
     * @return True when the file exists and starts with a shebang line.
     */
    public static boolean firstLineStartsWithShebang(File f) {
        if (f == null || !f.exists() || !f.isFile()) {
            return false;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            // Matches the check in stripShebang, so a file detected here is always stripped there.
            return line != null && line.length() >= 2
                    && line.charAt(0) == '#' && line.charAt(1) == '!';
        } catch (IOException e) {
            return false;
        } finally {
            if (br != null) {
                try { br.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Returns true when the filename ends in {@code .auss} (case-insensitive).
     *
     * @param fileName File name (no path component required).
     * @return True when the extension is {@code .auss}.
     */
    public static boolean isScriptModeFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Only the last extension counts: "a.auss.bak" is not script mode.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        return fileName.substring(dot).equalsIgnoreCase(".auss");
    }

    /**
     * Escapes a host-supplied string for embedding inside an Aussom double-quoted string
     * literal.
     */
    public static String escapeForAussomString(String s) {
        if (s == null) {
            // Null becomes an empty string, so a null argument shows up in the script as "".
            return "";
        }
        // Four extra chars reserve room for a few escapes; the builder grows if more are needed.
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                // Other control characters pass through unescaped.
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the {@code args = [...];} prelude that is evaluated before a script-mode file runs.
     * Each script argument is emitted as an escaped string literal.
     *
     * @param ScriptArgs Script arguments (may be null or empty).
     * @return {@code args = ["a", "b"];} text ({@code args = [];} when there are none).
     */
    public static String buildArgsBindingPrelude(List<String> ScriptArgs) {
        // For example ["a", "b\"c"] becomes args = ["a", "b\"c"]; with backslash escaping intact.
        StringBuilder sb = new StringBuilder();
        sb.append("args = [");
        if (ScriptArgs != null) {
            for (int i = 0; i < ScriptArgs.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append('"');
                sb.append(escapeForAussomString(ScriptArgs.get(i)));
                sb.append('"');
            }
        }
        sb.append("];");
        return sb.toString();
    }
}
