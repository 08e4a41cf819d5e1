/*
 * Runs the language server as a separate JVM and drives it through LspClient over the process's
 * stdin and stdout. Each run gets a fresh user home and the test class path. start writes a
 * workspace holding lib/Util.aus and builds the java command from the given flags and an optional
 * class path prefix. It records each process so the finally blocks can force-kill any that are
 * still running.
 */
package com.jalsalix.aussomlsp;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Registration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jalsalix.aussomlsp.LspClient.get;
import static com.jalsalix.aussomlsp.LspClient.id;
import static com.jalsalix.aussomlsp.LspClient.pos;
import static com.jalsalix.aussomlsp.LspClient.str;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The language server as the plugin runs it: {@link AussomLspLauncher} in its own JVM, spoken to
 * over its stdin and stdout.
 */
class AussomLspLauncherTest {
    /**
     * dir is the workspace root handed to LspClient; home becomes the child's user.home, a fresh
     * folder instead of the real home directory.
     */
    @TempDir
    Path dir;
    @TempDir
    Path home;
    /** Class path entries put before the test's own. */
    String cpHead = "";

    /** Starts the launcher with the flags and connects a client, with lib/Util.aus in the workspace. */
    private LspClient start(List<Process> procs, String... flags) throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/Util.aus"), "class Util { }\n");
        // The child uses the same java binary as the test run; cpHead is prefixed as a raw string,
        // so when it is not empty it must end with the path separator.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", cpHead + System.getProperty("java.class.path"),
                AussomLspLauncher.class.getName()));
        cmd.addAll(List.of(flags));
        // Stderr is inherited so server errors show in the test output, while stdout is left to
        // the protocol.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The process is recorded before the client connects, so it is still killed in finally if
        // initialize times out.
        procs.add(p);
        return new LspClient(dir, p.getInputStream(), p.getOutputStream());
    }

    private static int exitCode(Process p) throws InterruptedException, IOException {
        // The 20-second bound makes a hung server fail the test instead of blocking it; exitValue
        // is only valid once the process has ended.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the server did not exit");
        return p.exitValue();
    }

    @Test
    void flagsNarrowTheIncludesAndExitCodeFollowsShutdown() throws Exception {
        List<Process> procs = new ArrayList<>();
        try {
            LspClient c = start(procs);
            c.open("src/app.aus", "include lib.Util;\nu = new Util();\n");
            // The workspace root is a module path, so the include resolves.
            assertEquals(List.of(), c.opened);
            // kind 7 combines the create, change and delete watch kinds of the LSP bitmask
            // (1+2+4).
            Registration reg = c.registrations.get(0).getRegistrations().get(0);
            assertEquals("workspace/didChangeWatchedFiles {\"watchers\":[{\"globPattern\":\"**/*.aus\",\"kind\":7},"
                    + "{\"globPattern\":\"**/*.auss\",\"kind\":7}]}", reg.getMethod() + " "
                    + new Gson().toJson(reg.getRegisterOptions()));
            c.close();
            assertEquals(0, exitCode(procs.get(0)));

            // This is the second process, so its exit code is read from procs.get(1) below.
            c = start(procs, "--no-module-paths", "--base-stdlib-only");
            String uri = c.open("src/app.aus", "include lib.Util;\nu = new Util();\n");
            Diagnostic d = c.opened.get(0);
            assertEquals("(0,0)-(0,1) Warning Include 'lib.Util' not found.", str(d.getRange()) + " "
                    + d.getSeverity() + " " + d.getMessage());
            // Only the base stdlib is offered: no CLI stdlib and no folders.
            List<CompletionItem> items = get(c.server.getTextDocumentService().completion(
                    new CompletionParams(id(uri), pos(0, 8)))).getRight().getItems();
            // "include " is 8 characters, so pos(0, 8) is the start of the include name, where
            // completion offers the stdlib roots in this order.
            assertEquals(List.of("lang", "buffer", "date"), items.stream().map(CompletionItem::getLabel).toList());
            // Sending exit without a prior shutdown makes the server end with code 1, not 0.
            c.server.exit();
            assertEquals(1, exitCode(procs.get(1)));
        } finally {
            procs.forEach(Process::destroyForcibly);
        }
    }

    @Test
    void cliStdlibIsReadFromAJarInAFolderWithASpace() throws Exception {
        // The jar comes first on the class path, so its tree is the CLI stdlib.
        Path jar = Files.createDirectories(home.resolve("my tools")).resolve("extra.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            String path = "";
            // The lookbehind split keeps each slash, giving "com/", "jalsalix/" and so on, so
            // every directory gets its own entry as path accumulates.
            for (String seg : "com/jalsalix/aussom/stdlib/aus/".split("(?<=/)")) {
                out.putNextEntry(new JarEntry(path += seg));
            }
            // path now holds the full directory prefix, so the file lands at
            // com/jalsalix/aussom/stdlib/aus/spaced.aus.
            out.putNextEntry(new JarEntry(path + "spaced.aus"));
            out.write("class Spaced { }\n".getBytes());
        }
        cpHead = jar + File.pathSeparator;
        List<Process> procs = new ArrayList<>();
        try {
            LspClient c = start(procs);
            // "include sp" is 10 characters, so pos(0, 10) is the end of the line and completes
            // the prefix "sp".
            String uri = c.open("src/app.aus", "include sp\n");
            List<CompletionItem> items = get(c.server.getTextDocumentService().completion(
                    new CompletionParams(id(uri), pos(0, 10)))).getRight().getItems();
            assertEquals(List.of("spaced aussom-cli stdlib"), items.stream()
                    .map(i -> i.getLabel() + " " + i.getDetail()).toList());
            c.close();
        } finally {
            procs.forEach(Process::destroyForcibly);
        }
    }
}
