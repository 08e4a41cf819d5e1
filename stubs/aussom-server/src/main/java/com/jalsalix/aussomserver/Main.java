/*
 * Stand-in for the Aussom Server runtime, written for this project (the server is a separate program
 * that is not in this code base). It does only what the plugin's jobs use: its version, the server
 * run over a config and an apps folder, the test runs and the debug session.
 */
package com.jalsalix.aussomserver;

import com.jalsalix.aussom.AussomLang;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

/**
 * The server's command line.
 * <pre>
 * -v                                print the version
 * -s -cf &lt;config.yaml&gt; -ad &lt;apps&gt;   read the config and the apps' applications.yaml, load the
 *                                   enabled apps and run until stopped
 * -t &lt;file&gt; | -ta &lt;file&gt;            run the file's tests (-ta: every test class it reaches)
 * -db                               debug either run: DAP over standard input and output
 * --debug-suspend-on-entry          with -db: stop at the entry on attach, run on continue
 * </pre>
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boolean serve = false;
        boolean debug = false;
        boolean suspend = false;
        boolean all = false;
        String config = null;
        String apps = null;
        String tests = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-v" -> {
                    System.out.println("Aussom Server " + version());
                    return;
                }
                case "-s" -> serve = true;
                case "-cf" -> config = value(args, ++i);
                case "-ad" -> apps = value(args, ++i);
                case "-t", "-ta" -> {
                    all = args[i].equals("-ta");
                    tests = value(args, ++i);
                }
                case "-db" -> debug = true;
                case "--debug-suspend-on-entry" -> suspend = true;
                default -> usage("Unknown option: " + args[i]);
            }
        }
        if (tests == null && !(serve && config != null && apps != null)) {
            usage(null);
        }
        Run run = tests == null ? new Run(null, false, Path.of(config), Path.of(apps)) : new Run(tests, all, null, null);
        if (debug) {
            DebugSession.serve(run, suspend);
        } else if (tests != null) {
            System.exit(run.tests());
        } else {
            run.server();
            System.out.println("Running; stop the process to end it.");
            new CountDownLatch(1).await();
        }
    }

    /**
     * What the command line asks for: the tests of a file, or the server over a config and apps.
     */
    record Run(String testFile, boolean all, Path config, Path apps) {
        int tests() {
            return new AussomLang().runTest(testFile, all, null, null);
        }

        AussomServer server() throws Exception {
            return AussomServer.start(config, apps);
        }
    }

    static String version() {
        String v = Main.class.getPackage().getImplementationVersion();
        return v == null ? "(dev)" : v;
    }

    private static String value(String[] args, int i) {
        if (i >= args.length) {
            usage(args[i - 1] + " needs a value.");
        }
        return args[i];
    }

    private static void usage(String error) {
        if (error != null) {
            System.err.println(error);
        }
        System.err.println("Usage: Main -v | (-s -cf <config.yaml> -ad <apps> | (-t | -ta) <file>) [-db [--debug-suspend-on-entry]]");
        System.exit(2);
    }
}
