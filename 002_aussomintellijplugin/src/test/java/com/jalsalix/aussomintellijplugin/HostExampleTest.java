package com.jalsalix.aussomintellijplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.highlighting.BackgroundHighlightingUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import hostexample.HostExample;

/**
 * One test per plugin job, each through the host example, plus the plugin's own rules.
 */
class HostExampleTest {

    @TempDir
    Path dir;

    /**
     * Runs the host example; returns its output with runs of spaces collapsed and its exit code.
     */
    private static String host(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        int code;
        try {
            code = HostExample.run(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).replaceAll(" +", " ") + "exit " + code;
    }

    @AfterEach
    void forgetRuntimes() {
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        for (AussomRuntime r : registry.getRuntimes()) {
            registry.removeRuntime(r.id());
        }
    }

    @Test
    void openFileGivesFileTypeAndColouredTokens() throws Exception {
        Path file = Files.writeString(dir.resolve("a.aus"), "/** d */\n@Test class A { s = \"x\" + 3.14; ok = true; # }\n");
        String out = host("open", file.toString());
        assertTrue(out.contains("File type: Aussom (Aussom language file), language Aussom, icon loaded"), out);
        assertTrue(out.contains("Parsed: FILE node with 32 tokens"), out);
        for (String line : new String[]{"1:1 DOC_COMMENT '/** d */' DOC_COMMENT", "2:1 ANNOTATION '@Test' METADATA",
                "2:7 KEYWORD 'class' KEYWORD", "2:13 IDENTIFIER 'A' -", "2:19 OPERATOR '=' OPERATION_SIGN",
                "2:21 STRING '\"x\"' STRING", "2:27 NUMBER '3.14' NUMBER", "2:38 LITERAL_KEYWORD 'true' KEYWORD",
                "2:44 BAD_CHARACTER '#' BAD_CHARACTER", "2:46 BRACES '}' BRACES"}) {
            assertTrue(out.contains(line + "\n"), line + " in\n" + out);
        }
    }

    @Test
    void evalFragmentEditorsLoseBackgroundHighlightingOthersKeepIt() throws Exception {
        Path file = Files.writeString(dir.resolve("b.aus"), "class B {}\n");
        host("open", file.toString());
        EditorFactory factory = EditorFactory.getInstance();
        Editor opened = factory.getAllEditors()[factory.getAllEditors().length - 1];
        Editor fragment = factory.createEditor(FileDocumentManager.getInstance()
                .getDocument(new LightVirtualFile("DAPExpressionCodeFragment1", "1 + 2")));
        assertTrue(BackgroundHighlightingUtil.isBackgroundHighlightingDisabledIn(fragment));
        assertFalse(BackgroundHighlightingUtil.isBackgroundHighlightingDisabledIn(opened));
    }

    @Test
    void settingsPagesAndRunConfigurationEditorsBuild() throws Exception {
        String out = host("settings");
        for (String part : new String[]{"== Settings: Aussom\n text: \"Aussom language support",
                "== Settings: Aussom > Runtimes\n [Add]\n [Remove]\n [Detect]\n [Validate]\n table:\n Name | Kind | Path | Version | Default\n",
                "== Settings: Aussom > Debugger\n Default transport:\n choice: STDIO\n Default TCP port:\n text: \"4711\"",
                "== Run configuration: Aussom CLI\n Mode:\n [x] Launch\n [ ] Attach\n",
                "Attach host:\n text: \"127.0.0.1\" (off)\n Attach port:\n text: \"4711\" (off)",
                "== Run configuration: Aussom Server\n Server config (config.yaml):",
                "Test file:\n text: \"\" (off)", "exit 0"}) {
            assertTrue(out.contains(part), part + " in\n" + out);
        }
    }

    @Test
    void tooOldRuntimeIsFlaggedAndRunsOnlyWhenAccepted() throws Exception {
        Path old = Files.writeString(dir.resolve("aussom"), "#!/bin/sh\n"
                + "if [ \"$1\" = --version ]; then echo 'aussom 1.0.3'; else echo \"ran $*\"; fi\n");
        Files.setPosixFilePermissions(old, PosixFilePermissions.fromString("rwx------"));
        Path tests = Files.writeString(dir.resolve("t.aus"), "@Test\nclass T {\n @Test\n public t() { }\n}\n");

        String out = host("runtimes", "--choose", old.toString());
        assertTrue(out.contains("[warning] Validate Runtime: Version 1.0.3 is below the minimum 1.1.7"), out);
        assertTrue(out.contains("aussom 1.0.3 (" + old + ") | Aussom CLI | " + old + " | 1.0.3 | true\nApplied."), out);

        out = host("run", tests.toString(), "--answer", "Update");
        assertTrue(out.contains("[dialog] Aussom CLI Version Too Old: Aussom CLI at " + old + " is version 1.0.3."), out);
        assertTrue(out.endsWith("[error] Cannot Run t.aus: No Aussom CLI runtime selected.\nexit 1"), out);

        out = host("run", tests.toString(), "--answer", "Use anyway");
        assertTrue(out.contains(old + " -t " + tests + "\nran -t " + tests + "\nProcess finished with exit code 0"), out);
        assertTrue(AussomRuntimeRegistry.getInstance().getRuntimes().get(0).accepted());
    }

    @Test
    void versionsCompareNumericallyAndUnreadableOnesAreTooOld() {
        assertTrue(AussomRuntimeVersion.isAtLeast("1.1.10", "1.1.7"));
        assertTrue(AussomRuntimeVersion.isAtLeast("1.1", "1.1.0"));
        assertFalse(AussomRuntimeVersion.isAtLeast("1.0.9", "1.1.7"));
        assertFalse(AussomRuntimeVersion.isAtLeast(null, "1.0.0"));
        assertFalse(AussomRuntimeVersion.isAtLeast("dev", "1.0.0"));
    }
}
