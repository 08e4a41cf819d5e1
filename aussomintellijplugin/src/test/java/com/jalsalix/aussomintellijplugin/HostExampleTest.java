/*
 * Drives the plugin end to end through HostExample.run, which takes a command word such as "open",
 * "run", "debug" or "server-run" and prints what the plugin did as text. Each test writes files
 * under a fresh temporary folder, runs one or more commands and checks substrings of that text.
 * hostUntil swaps System.out and System.in for the call, so output is captured and the simulated
 * user's stop is timed to the output. Runtimes stay in the shared AussomRuntimeRegistry between
 * commands, so a later "run" without --choose uses the runtime an earlier command registered, and
 * forgetRuntimes empties the registry after each test.
 */
package com.jalsalix.aussomintellijplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.highlighting.BackgroundHighlightingUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.testFramework.LightVirtualFile;
import com.jalsalix.aussomintellijplugin.debug.AussomServerRunConfigurationEditor;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeVersion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import hostexample.HostExample;

/**
 * One test per plugin job, each through the host example, plus the plugin's own rules.
 */
class HostExampleTest {

    /** The runtime folder whose aussom starts the debug adapter stand-in for -db. */
    private static final Path RUNTIME = Path.of("../stubs/aussom-debug/runtime/aussom").toAbsolutePath().normalize();
    /** The real launcher the jalsalix build writes. */
    private static final Path AUSSOM = Path.of("../dist/aussom").toAbsolutePath().normalize();
    /**
     * Server jar that the settings test hands to a file chooser and that the server tests pass as
     * the runtime with --choose.
     */
    private static final Path SERVER_JAR = Path.of("../stubs/aussom-server/target/aussom-server.jar").toAbsolutePath().normalize();
    /**
     * A script whose main prints "hello " plus its arguments; run with no script arguments the
     * expected output is "hello []".
     */
    private static final String HELLO = "class Hello {\n    public main(args) {\n        console.log(\"hello \" + args);\n    }\n}\n";
    /** A test file: one @Test class with one test that prints "in t". */
    private static final String TESTS = "@Test\nclass T {\n @Test\n public t() { console.log(\"in t\"); }\n}\n";

    /**
     * A fresh folder for each test, deleted by JUnit afterwards; the debug tests expect it as the
     * launch cwd because the script is written here.
     */
    @TempDir
    Path dir;

    /**
     * The empty text is contained in any output, so standard input ends at the first read.
     */
    private static String host(String... args) throws Exception {
        return hostUntil("", args);
    }

    /**
     * Runs the host example; returns its output with runs of spaces collapsed and its exit code.
     * Its standard input ends (the user stops a server run) once the output shows the text.
     */
    private static String hostUntil(String text, String... args) throws Exception {
        // Saved so the finally block can put the real streams back even when the host throws.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches the buffer at once; the input stream below polls
        // the buffer and would otherwise wait for text still held in the PrintStream.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        // Every read waits until the output contains the text, then reports end of stream and
        // never any data; the host reads that end as the user stopping a server run.
        System.setIn(new InputStream() {
            @Override
            public int read() {
                // The wait is capped at 60 seconds, and on timeout the read still returns -1, so a
                // text that never appears ends the run and the test fails on its own assertion
                // instead of hanging.
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                while (!buffer.toString(StandardCharsets.UTF_8).contains(text) && System.nanoTime() < end) {
                    Thread.onSpinWait();
                }
                return -1;
            }
        });
        int code;
        try {
            // HostExample.run returns the exit code instead of ending the JVM, so the test keeps
            // running after it.
            code = HostExample.run(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        // Collapsing spaces makes padded tables and forms comparable, e.g. "Name   | Kind" becomes
        // "Name | Kind"; the exit code is appended as "exit N" so assertions can check it with
        // endsWith.
        return buffer.toString(StandardCharsets.UTF_8).replaceAll(" +", " ") + "exit " + code;
    }

    /**
     * An Aussom Server project: config.yaml (env dev, its apps in apps/, a key) and the app shop
     * with two @Scheduled methods.
     */
    private void serverProject() throws Exception {
        Files.createDirectories(dir.resolve("apps/shop"));
        // The dev section sets appDir to apps, and the server-open test expects the Apps directory
        // as dir/apps; key k-yaml is what the debug test sees on the command line when no start
        // script overrides it.
        Files.writeString(dir.resolve("config.yaml"), "env: dev\nkey: k-yaml\ndev:\n  server:\n    appDir: apps\n");
        Files.writeString(dir.resolve("apps/applications.yaml"), "applications:\n  - name: shop\n    appDirectory: shop\n");
        Files.writeString(dir.resolve("apps/shop/Shop.aus"), "class Shop {\n    @Scheduled(\"1m\")\n"
                + "    public tick() { console.log(\"tick ran\"); }\n\n    @Scheduled(\"1h\")\n"
                + "    public boom() { throw \"out of stock\"; }\n}\n");
    }

    /**
     * The registry outlives a test, so removing every runtime stops one test's chosen runtime from
     * becoming the default in the next.
     */
    @AfterEach
    void forgetRuntimes() {
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        for (AussomRuntime r : registry.getRuntimes()) {
            registry.removeRuntime(r.id());
        }
    }

    @Test
    void openFileGivesFileTypeAndColouredTokens() throws Exception {
        // The 32 tokens expected below match counting each whitespace run as a token: two on the
        // first line and thirty on the second, including its final newline.
        Path file = Files.writeString(dir.resolve("a.aus"), "/** d */\n@Test class A { s = \"x\" + 3.14; ok = true; # }\n");
        String out = host("open", file.toString());
        assertTrue(out.contains("File type: Aussom (Aussom language file), language Aussom, icon loaded"), out);
        assertTrue(out.contains("Parsed: FILE node with 32 tokens"), out);
        // Each line reads line:column, token type, text, highlighting key; '-' means the
        // identifier gets no key. Column 44 is the '#', which no Aussom token matches.
        for (String line : new String[]{"1:1 DOC_COMMENT '/** d */' DOC_COMMENT", "2:1 ANNOTATION '@Test' METADATA",
                "2:7 KEYWORD 'class' KEYWORD", "2:13 IDENTIFIER 'A' -", "2:19 OPERATOR '=' OPERATION_SIGN",
                "2:21 STRING '\"x\"' STRING", "2:27 NUMBER '3.14' NUMBER", "2:38 LITERAL_KEYWORD 'true' KEYWORD",
                "2:44 BAD_CHARACTER '#' BAD_CHARACTER", "2:46 BRACES '}' BRACES"}) {
            // The newline is appended so an expected line cannot match just the start of a longer
            // one.
            assertTrue(out.contains(line + "\n"), line + " in\n" + out);
        }
    }

    @Test
    void evalFragmentEditorsLoseBackgroundHighlightingOthersKeepIt() throws Exception {
        Path file = Files.writeString(dir.resolve("b.aus"), "class B {}\n");
        host("open", file.toString());
        EditorFactory factory = EditorFactory.getInstance();
        // The last editor in the factory's list is taken as the one the host just opened for the
        // file.
        Editor opened = factory.getAllEditors()[factory.getAllEditors().length - 1];
        // A document named like the debugger's expression fragment must have background
        // highlighting off, while an ordinary .aus editor keeps it on; the debug tests print the
        // same check for their evaluate input.
        Editor fragment = factory.createEditor(FileDocumentManager.getInstance()
                .getDocument(new LightVirtualFile("DAPExpressionCodeFragment1", "1 + 2")));
        assertTrue(BackgroundHighlightingUtil.isBackgroundHighlightingDisabledIn(fragment));
        assertFalse(BackgroundHighlightingUtil.isBackgroundHighlightingDisabledIn(opened));
    }

    @Test
    void settingsPagesAndRunConfigurationEditorsBuild() throws Exception {
        // settings leaves its --choose to the next file chooser: the server jar field's browse button.
        String out = host("settings", "--choose", SERVER_JAR.toString());
        // "(off)" marks a disabled field: in Launch mode the attach host and port are off, and the
        // server's Test file is off until the run is set to tests.
        for (String part : new String[]{"== Settings: Aussom\n text: \"Aussom language support",
                "== Settings: Aussom > Runtimes\n [Add]\n [Remove]\n [Detect]\n [Validate]\n table:\n Name | Kind | Path | Version | Default\n",
                "== Settings: Aussom > Debugger\n Default transport:\n choice: STDIO\n Default TCP port:\n text: \"4711\"",
                "== Run configuration: Aussom CLI\n Mode:\n [x] Launch\n [ ] Attach\n",
                "Attach host:\n text: \"127.0.0.1\" (off)\n Attach port:\n text: \"4711\" (off)",
                "== Run configuration: Aussom Server\n Server config (config.yaml):",
                "Test file:\n text: \"\" (off)", "exit 0"}) {
            assertTrue(out.contains(part), part + " in\n" + out);
        }
        JComponent form = new AussomServerRunConfigurationEditor(new Project("p", dir)).getComponent();
        // Component 7 of the form is the server jar field and component 1 of that field is its
        // browse button; these indexes follow the editor's layout order.
        TextFieldWithBrowseButton jarField = (TextFieldWithBrowseButton) form.getComponent(7);
        ((JButton) jarField.getComponent(1)).doClick(0);
        assertEquals(SERVER_JAR.toString(), jarField.getText());
    }

    @Test
    void languageServerFromTheBundledJarReportsTheErrorAndHovers() throws Exception {
        Path file = Files.writeString(dir.resolve("bad.aus"), "class Bad {\n    public main(args) {\n        x = ;\n    }\n}\n");
        // A host of its own, so that its end deletes what it left for deletion on exit.
        Path tmp = Files.createDirectories(dir.resolve("tmp"));
        // The child uses the test JVM and its class path so HostExample is found, and its standard
        // error is discarded so only standard output is compared.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), HostExample.class.getName(),
                "lsp", file.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readAllBytes returns once the child closes its output, and waitFor then supplies the
        // exit code.
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll(" +", " ")
                + "exit " + host.waitFor();
        // The language server is started as "java -jar" on an aussom-lsp.jar whose folder varies,
        // hence the \S+.
        assertTrue(out.matches("(?s)Starting language server Aussom: java -jar \\S+/aussom-lsp\\.jar\nInitialized: aussom-lsp .*"), out);
        // Exactly one diagnostic is expected, and the hover at 1:7 lands on "Bad" in "class Bad".
        assertTrue(out.endsWith("Diagnostics: 1\n 3:13 Error Expected an expression but found ';'.\n"
                + "Hover at 1:7:\n```aussom\nclass Bad\n```\nexit 0"), out);
        try (Stream<Path> left = Files.list(tmp)) {
            // An empty list shows that every file the child left in tmp was removed when that JVM
            // ended.
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void runtimesPageAddsTheChosenRuntimeWithItsVersion() throws Exception {
        // The last column is the Default flag; version 1.1.7 equals the minimum, so no warning is
        // printed.
        String out = host("runtimes", "--choose", AUSSOM.toString());
        assertFalse(out.contains("below the minimum"), out);
        assertTrue(out.contains("aussom 1.1.7 (" + AUSSOM + ") | Aussom CLI | " + AUSSOM + " | 1.1.7 | true\nApplied."), out);
    }

    @Test
    void runShowsTheScriptsOutputAndRunsATestFileWithT() throws Exception {
        Path hello = Files.writeString(dir.resolve("hello.aus"), HELLO);
        String out = host("run", hello.toString(), "--choose", AUSSOM.toString());
        assertTrue(out.contains(AUSSOM + " " + hello + "\nhello []\nProcess finished with exit code 0\nexit 0"), out);
        Path tests = Files.writeString(dir.resolve("t.aus"), TESTS);
        // No --choose here: the run uses the runtime registered by the first call, and the file
        // with @Test classes and no main is run with -t.
        out = host("run", tests.toString());
        assertTrue(out.contains(AUSSOM + " -t " + tests + "\nT\nin t\n T.t ... PASSED\n"), out);
    }

    @Test
    void tooOldRuntimeIsFlaggedAndRunsOnlyWhenAccepted() throws Exception {
        // A fake runtime that answers --version with 1.0.3 and otherwise echoes its arguments as
        // "ran ...".
        Path old = Files.writeString(dir.resolve("aussom"), "#!/bin/sh\n"
                + "if [ \"$1\" = --version ]; then echo 'aussom 1.0.3'; else echo \"ran $*\"; fi\n");
        // Setting POSIX permissions makes the script executable; on a file system without POSIX
        // attributes this call throws UnsupportedOperationException.
        Files.setPosixFilePermissions(old, PosixFilePermissions.fromString("rwx------"));
        Path tests = Files.writeString(dir.resolve("t.aus"), TESTS);

        // A runtime below the minimum is still added and made the default, with a warning.
        String out = host("runtimes", "--choose", old.toString());
        assertTrue(out.contains("[warning] Validate Runtime: Version 1.0.3 is below the minimum 1.1.7"), out);
        assertTrue(out.contains("aussom 1.0.3 (" + old + ") | Aussom CLI | " + old + " | 1.0.3 | true\nApplied."), out);

        // Answering "Update" to the too-old dialog leaves the runtime unaccepted, so the run fails
        // with exit code 1.
        out = host("run", tests.toString(), "--answer", "Update");
        assertTrue(out.contains("[dialog] Aussom CLI Version Too Old: Aussom CLI at " + old + " is version 1.0.3."), out);
        assertTrue(out.endsWith("[error] Cannot Run t.aus: No Aussom CLI runtime selected.\nexit 1"), out);

        // Answering "Use anyway" runs the fake with -t and stores the accepted flag, which is
        // checked on the only registered runtime below.
        out = host("run", tests.toString(), "--answer", "Use anyway");
        assertTrue(out.contains(old + " -t " + tests + "\nran -t " + tests + "\nProcess finished with exit code 0"), out);
        assertTrue(AussomRuntimeRegistry.getInstance().getRuntimes().get(0).accepted());
    }

    @Test
    void debugStopsAtEntryShowingOnlyFramesWithASource() throws Exception {
        Path file = Files.writeString(dir.resolve("hello.aus"), HELLO);
        // With --stop-on-entry the adapter gets --debug-suspend-on-entry and the launch request
        // carries stopOnEntry=true; the stack shows only main, the one frame with a source.
        String out = host("debug", file.toString(), "--stop-on-entry", "--choose", RUNTIME.toString());
        assertTrue(out.contains("Debug adapter: " + RUNTIME + " -db --debug-suspend-on-entry\nDAP launch {type=aussom, "
                + "request=launch, program=" + file + ", cwd=" + dir + ", stopOnEntry=true}\n"), out);
        assertTrue(out.contains("Stopped (entry) in thread main:\n at main (hello.aus:1)\n"
                + "Evaluate input DAPExpressionCodeFragment1: background highlighting off\nResumed.\nhello []\n"
                + "Process finished with exit code 0\nexit 0"), out);
    }

    @Test
    void attachRunsTheFileOfTheListeningRuntime() throws Exception {
        Path file = Files.writeString(dir.resolve("hello.aus"), HELLO);
        // Port 0 lets the system pick a free port, which the runtime reports on its first output
        // line.
        Process runtime = new ProcessBuilder(RUNTIME.toString(), "-db", "--debug-port", "0", file.toString()).start();
        // The greedy ".*:" removes everything up to the last colon, so a line ending in ":53012"
        // gives "53012".
        String port = new BufferedReader(new InputStreamReader(runtime.getInputStream())).readLine().replaceAll(".*:", "");
        String out = host("attach", file.toString(), "--port", port);
        assertTrue(out.contains("Debug adapter: localhost:" + port + "\nDAP attach {type=aussom, request=attach, "
                + "host=localhost, port=" + port + "}\nhello []\nProcess finished with exit code 0\nexit 0"), out);
        // The listening runtime is expected to end on its own once the attached session finishes.
        assertTrue(runtime.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void debugFileActionDebugsTheFile() throws Exception {
        Path file = Files.writeString(dir.resolve("hello.aus"), HELLO);
        // The debug-file action starts the adapter with -db only, without suspend on entry.
        String out = host("debug-file", file.toString(), "--choose", RUNTIME.toString());
        assertTrue(out.contains("[Debug: Debug hello.aus]\nDebug adapter: " + RUNTIME + " -db\nDAP launch {type=aussom, "
                + "request=launch, program=" + file + ", cwd=" + dir + "}\nhello []\nProcess finished with exit code 0"), out);
    }

    @Test
    void openingAServerProjectAddsAndSelectsItsConfiguration() throws Exception {
        serverProject();
        // Opening the project folder adds one Aussom Server configuration named after the folder,
        // fills in config.yaml and the apps folder, and selects it.
        String out = host("server-open", dir.toString());
        String name = "Aussom Server (" + dir.getFileName() + ")";
        assertTrue(out.contains("configurations: 1\n== " + name + " (Aussom Server)\n Server config (config.yaml):\n text: \""
                + dir.resolve("config.yaml") + "\"\n"), out);
        assertTrue(out.contains("Apps directory:\n text: \"" + dir.resolve("apps") + "\"\n"), out);
        assertTrue(out.contains("Selected: " + name + "\nexit 0"), out);
    }

    @Test
    void createActionAddsAConfigurationOnlyInAServerProject() throws Exception {
        Path empty = Files.createDirectories(dir.resolve("empty"));
        // A folder without config.yaml disables the create action, and no configuration is added.
        assertTrue(host("server-create", empty.toString()).contains("The action is disabled.\nAussom Server run configurations: 0"));
        serverProject();
        assertTrue(host("server-create", dir.toString()).contains("Aussom Server run configurations: 2\n"));
    }

    @Test
    void filesInAServerProjectGetItsConfigurationAndATestConfiguration() throws Exception {
        serverProject();
        // A file inside the project gets the project's server configuration.
        String out = host("server-config", dir.resolve("apps/applications.yaml").toString());
        assertTrue(out.contains("== Aussom Server (" + dir.getFileName() + ") (Aussom Server)\n Server config (config.yaml):\n text: \""
                + dir.resolve("config.yaml") + "\"\n"), out);
        Path tests = Files.writeString(dir.resolve("apps/shop/ShopTest.aus"), TESTS);
        // A .aus file with @Test and no main gets its own test configuration, with "Run as tests"
        // checked and the file filled in.
        out = host("server-config", tests.toString());
        assertTrue(out.contains("== Aussom Server tests (ShopTest.aus) (Aussom Server)\n"), out);
        assertTrue(out.contains("[x] Run as tests (passes -t / -ta to the server; auto-detected for files with @Test and no main)\n"
                + " Test file:\n text: \"" + tests + "\"\n"), out);
    }

    @Test
    void serverRunsWithTheStartScriptKeyUntilStopped() throws Exception {
        serverProject();
        // The start script's KEY is expected to win over the key in config.yaml, giving
        // -Daussomserver.key=k-script.
        Files.writeString(dir.resolve("start-server.sh"), "#!/bin/sh\nKEY='k-script'\n");
        // Standard input ends when the server prints "Running;", which the host reports as the
        // user clicking Stop.
        String out = hostUntil("Running;", "server-run", dir.toString(), "--choose", SERVER_JAR.toString());
        // The class path is the jar plus the lib folder beside it, joined with ':'.
        assertTrue(out.contains("java -Djava.system.class.loader=com.jalsalix.aussomserver.AussomServerClassLoader "
                + "-Daussomserver.key=k-script -cp " + SERVER_JAR + ":" + SERVER_JAR.getParent() + "/lib/* "
                + "com.jalsalix.aussomserver.Main -s -cf " + dir.resolve("config.yaml") + " -ad " + dir.resolve("apps") + "\n"), out);
        assertTrue(out.contains("App shop: 1 class(es) from " + dir.resolve("apps/shop") + "\n"), out);
        // 143 is 128 plus signal 15, the exit code of a process ended by SIGTERM.
        assertTrue(out.contains("[user] clicks Stop\nProcess finished with exit code 143"), out);
    }

    @Test
    void scheduledGutterIconsInvokeTheirMethodsWhileTheServerIsDebugged() throws Exception {
        serverProject();
        // Input ends once the second trigger starts, so both scheduled methods run before the
        // stop.
        String out = hostUntil("Invoking shop.boom()", "server-debug", dir.resolve("config.yaml").toString(), "--stop-on-entry",
                "--scheduled", dir.resolve("apps/shop/Shop.aus").toString(), "--choose", SERVER_JAR.toString());
        assertTrue(out.contains("-Daussomserver.key=k-yaml -cp "), out);
        assertTrue(out.contains(" -ad " + dir.resolve("apps") + " -db --debug-suspend-on-entry\nDAP attach {type=aussom, "
                + "request=attach, stopOnEntry=true}\nStopped (entry) in thread main:\n"
                + "Evaluate input DAPExpressionCodeFragment1: background highlighting off\nResumed.\n"), out);
        assertTrue(out.contains("Gutter icon at 3:12: Trigger @Scheduled tick() (Aussom Server)\n"
                + "[user] clicks Trigger @Scheduled tick()\n"), out);
        assertTrue(out.contains("tick ran\n"), out);
        // An exception thrown by a triggered method is reported as an ERROR line with its message.
        assertTrue(out.contains("[Aussom Server ERROR] Trigger @Scheduled shop.boom(): Failed: out of stock\n"), out);
    }

    @Test
    void versionsCompareNumericallyAndUnreadableOnesAreTooOld() {
        // Parts compare as numbers: 10 against 7 in the third part gives true.
        assertTrue(AussomRuntimeVersion.isAtLeast("1.1.10", "1.1.7"));
        // The missing third part counts as 0, so the versions are equal and the result is true.
        assertTrue(AussomRuntimeVersion.isAtLeast("1.1", "1.1.0"));
        assertFalse(AussomRuntimeVersion.isAtLeast("1.0.9", "1.1.7"));
        assertFalse(AussomRuntimeVersion.isAtLeast(null, "1.0.0"));
        // "dev" does not parse, so it is treated as too old.
        assertFalse(AussomRuntimeVersion.isAtLeast("dev", "1.0.0"));
    }
}
