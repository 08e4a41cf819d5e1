package com.jalsalix.aussomintellijplugin.server;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses an Aussom Server project's {@code start-server.sh} for the
 * {@code KEY='...'} assignment. Best-effort, no syntax
 * validation — just looks for the first {@code KEY=} line and pulls
 * whatever's between the quotes.
 */
public final class AussomServerKeyReader {

    private static final Logger LOG = Logger.getInstance(AussomServerKeyReader.class);

    /**
     * Matches {@code KEY=[quote]value[quote]}, with optional {@code export}
     * prefix and either single- or double-quoted value. Anchored to start
     * of line so a {@code KEYS=...} or {@code MYKEY=...} line doesn't bind.
     */
    private static final Pattern KEY_LINE = Pattern.compile(
            "^\\s*(?:export\\s+)?KEY\\s*=\\s*[\"']([^\"']*)[\"']\\s*$",
            Pattern.MULTILINE);

    private AussomServerKeyReader() { }

    /**
     * Reads {@code startScript} and returns the {@code KEY='…'} value if
     * found, otherwise {@code null}. Returns {@code null} on read failure
     * or a blank value too.
     */
    @Nullable
    public static String readKey(@NotNull Path startScript) {
        // Missing or non-regular files give null without logging; only read errors are logged.
        if (!Files.isRegularFile(startScript)) return null;
        String contents;
        try {
            // Malformed UTF-8 raises an IOException here, which also yields null.
            contents = Files.readString(startScript, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Failed to read " + startScript + ": " + e.getMessage());
            return null;
        }
        Matcher m = KEY_LINE.matcher(contents);
        if (!m.find()) return null;
        String value = m.group(1);
        // An empty or whitespace-only value is treated as no key.
        return value.isBlank() ? null : value;
    }

    /**
     * Convenience: reads any KEY assignment from {@code start-server.sh}
     * directly under {@code projectRoot}.
     */
    @Nullable
    public static String readKeyForProjectRoot(@NotNull Path projectRoot) {
        return readKey(projectRoot.resolve("start-server.sh"));
    }
}
