package com.jalsalix.aussom;

import com.aussom.Engine;
import com.aussom.EngineRunMode;
import com.aussom.stdlib.console;
import com.jalsalix.aussom.docs.MarkdownDocWriter;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The aussom command. Options come before the script path; every argument after it goes to the
 * script unchanged.
 * <pre>
 * aussom [options] &lt;script&gt; [args...]
 *   -t                   run the tests of the file
 *   -ta                  run every test class the file reaches through includes
 *   --include-tags a,b   with -t/-ta, run only tests with one of these tags
 *   --exclude-tags a,b   with -t/-ta, skip tests with one of these tags
 *   --version            print the version
 * </pre>
 */
public class Main {
    /** Set by run for -t/-ta. */
    private static boolean testRun = false;

    public static void main(String[] args) {
        int code = run(args);
        // A script that ended well may have left servers running, so the JVM ends on its own then.
        if (code != 0 || testRun) {
            System.exit(code);
        }
    }

    /**
     * Runs the aussom command without ending the JVM.
     * @param args The command-line arguments.
     * @return The exit code: 0 OK, 1 a runtime or test failure, 2 a parse or usage error.
     */
    public static int run(String[] args) {
        boolean test = false;
        boolean all = false;
        Set<String> include = null;
        Set<String> exclude = null;
        int i = 0;
        // Option parsing stops at the first argument that is not an option: the script path.
        while (i < args.length && args[i].startsWith("-")) {
            switch (args[i]) {
                case "-t" -> test = true;
                case "-ta" -> {
                    test = true;
                    all = true;
                }
                case "--include-tags", "--exclude-tags" -> {
                    if (i + 1 >= args.length) return usage(args[i] + " needs a comma-separated list of tags.");
                    Set<String> tags = new LinkedHashSet<>(Arrays.asList(args[++i].split(",")));
                    if (args[i - 1].equals("--include-tags")) include = tags;
                    else exclude = tags;
                }
                case "--version", "-v" -> {
                    System.out.println(versionString());
                    return 0;
                }
                case "-h", "--help" -> {
                    return usage(null);
                }
                default -> {
                    return usage("Unknown option: " + args[i]);
                }
            }
            i++;
        }
        if (i >= args.length) return usage("No script file given.");
        String file = args[i];
        List<String> scriptArgs = Arrays.asList(args).subList(i + 1, args.length);

        // AussomLang is built on the JVM main thread, which fixes the main thread for panama.
        AussomLang lang = new AussomLang();
        testRun = test;
        if (test) {
            return lang.runTest(file, all, include, exclude);
        }
        boolean scriptMode = AussomLang.isScriptModeFileName(new File(file).getName())
                || AussomLang.firstLineStartsWithShebang(new File(file));
        return lang.runScript(file, scriptArgs, scriptMode);
    }

    private static int usage(String error) {
        if (error != null) console.get().err(error);
        console.get().info("Usage: aussom [-t | -ta] [--include-tags a,b] [--exclude-tags a,b] <script> [args...]\n"
                + "       aussom --version");
        return error == null ? 0 : 2;
    }

    /** The version from the jar manifest, or "(dev)" when not running from a jar. */
    private static String versionString() {
        String v = Main.class.getPackage().getImplementationVersion();
        if (v == null || v.isEmpty()) v = "(dev)";
        return "aussom " + v;
    }

    /**
     * Parses the file without running it and renders its classes, members and functions with
     * their parameters and doc text as Markdown.
     * @param file The .aus file.
     * @return The Markdown text.
     */
    public static String getAussomdocMarkdown(String file) throws Exception {
        Engine eng = new Engine(new AussomLangSecurityManager());
        eng.setEngineRunMode(EngineRunMode.DOC);
        eng.setLoadExternClasses(false);
        eng.addIncludePath(".");
        return new MarkdownDocWriter().writeDoc(eng, file);
    }
}
