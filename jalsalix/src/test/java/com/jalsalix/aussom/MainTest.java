/*
 * Calls Main.run with argument arrays and checks the exit codes together with the captured console
 * text. The cases cover a .aus script with arguments, a runtime error (1), an unknown option (2),
 * .auss and shebang files, test mode with -t and -ta plus tag filtering, --version written to
 * standard out, and the Markdown built by getAussomdocMarkdown.
 */
package com.jalsalix.aussom;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The forms of the aussom command, run through Main.run as the launcher does.
 */
class MainTest extends ScriptTestBase {
    @Test
    void scriptGetsEveryArgumentAfterItsPathAndErrorsGiveExitCodes() throws Exception {
        String ok = write("main.aus", "class Main { public main(args) { console.log(\"args \" + args.join(\",\")); } }");
        // Each element after the script path reaches args unchanged, including elements that look
        // like options and one that contains a space.
        assertEquals(0, Main.run(new String[] {ok, "a b", "--foo", "-t"}));
        assertEquals("args a b,--foo,-t\n", out.toString());

        String bad = write("bad.aus", "class Main { public main(args) { x = null; x.size(); } }");
        // Calling size on null fails at run time, giving 1. An unrecognized option placed before
        // the path gives 2.
        assertEquals(1, Main.run(new String[] {bad}));
        assertEquals(2, Main.run(new String[] {"--nope", ok}));
    }

    @Test
    void aussAndShebangFilesRunInScriptMode() throws Exception {
        // A .auss file runs top-level statements without a Main class. args holds the single
        // element x y, so its size is 1.
        String auss = write("run.auss", "n = args.size();\nconsole.log(\"auss \" + n + \" \" + args[0]);\n");
        // The file has no extension and begins with a #! line, yet it still runs its statements
        // the way the .auss file does.
        String shebang = write("tool", "#!/usr/bin/env aussom\nconsole.log(\"shebang \" + args.join(\",\"));\n");
        assertEquals(0, Main.run(new String[] {auss, "x y"}));
        assertEquals(0, Main.run(new String[] {shebang, "p", "q"}));
        assertEquals("auss 1 x y\nshebang p,q\n", out.toString());
    }

    @Test
    void testRunCountsPassedFailedAndSkipped() throws Exception {
        String file = write("calc.aus", """
                @Test
                class CalcTests {
                    @Test public adds() { if (1 + 1 != 2) { throw "bad sum"; } }
                    @Test public breaks() { throw "broken on purpose"; }
                    @Skip public later() { }
                }
                """);
        // The test that throws makes the run exit 1. The skipped test still counts toward the
        // total: 3 = 1 passed + 1 failed + 1 skipped.
        assertEquals(1, Main.run(new String[] {"-t", file}));
        assertTrue(out.toString().contains("CalcTests.breaks ... FAILED\nbroken on purpose\n"), out.toString());
        assertTrue(out.toString().endsWith("3 total, 1 passed, 1 failed, 1 skipped.\n"), out.toString());
    }

    @Test
    void testAllReachesIncludedClassesAndTagsFilter() throws Exception {
        write("helpers.aus", "@Test\nclass HelperTests { @Test public included() { } }\n");
        String file = write("suite.aus", """
                include helpers;
                @Test
                class SuiteTests {
                    @Test @Tags("fast") public quick() { }
                    @Test @Tags("slow") public slow() { throw "too slow"; }
                }
                """);
        // -ta also runs the test class of the included helpers file. SuiteTests.slow throws, so
        // the run exits 1.
        assertEquals(1, Main.run(new String[] {"-ta", file}));
        assertTrue(out.toString().contains("HelperTests.included ... PASSED"), out.toString());

        // Empties the shared buffer so the next assertions see only the second run.
        out.setLength(0);
        // With the slow tag excluded, -t runs only SuiteTests: quick passes and slow is skipped, 2
        // in total, so nothing fails and the exit is 0.
        assertEquals(0, Main.run(new String[] {"-t", "--exclude-tags", "slow", file}));
        assertTrue(out.toString().contains("SuiteTests.slow ... SKIPPED (filtered by tag)"), out.toString());
        assertTrue(out.toString().endsWith("2 total, 1 passed, 0 failed, 1 skipped.\n"), out.toString());
    }

    @Test
    void versionAndAussomdoc() throws Exception {
        // --version prints to System.out rather than through console, so standard out is swapped
        // for a buffer and restored in finally, even when the run throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            // No file named ignored.aus exists, yet the run returns 0, so the path after --version
            // is never read.
            assertEquals(0, Main.run(new String[] {"--version", "ignored.aus"}));
        } finally {
            System.setOut(stdout);
        }
        // Run from classes there is no jar manifest, so the version falls back to (dev).
        assertEquals("aussom (dev)", text.toString().trim());

        String file = write("greeter.aus", """
                /** Says hello. */
                class Greeter {
                    /** The greeting. */
                    public word = "hi";
                    /**
                     * Greets someone.
                     * @p name is who to greet.
                     * @r The greeting text.
                     */
                    public greet(string name, times = 1) { return this.word + " " + name; }
                }
                """);
        // A parameter's default shows as ..., the @p and @r tags become bullet lines, and member
        // and function docs sit under their own headings.
        assertEquals("""
                # greeter.aus

                ## class Greeter

                Says hello.

                ### Members

                - `word`: The greeting.

                ### Functions

                #### `greet(string name, times = ...)`

                Greets someone.

                - **name**: is who to greet.
                - **Returns**: The greeting text.
                """, Main.getAussomdocMarkdown(file));
    }
}
