/*
 * Defines the Aussom CLI as a runtime kind, shared through the single INSTANCE because the
 * constructor is private. It supplies fixed identity strings and a minimum version, a per-OS list
 * of install paths to probe, a file-name test for executables, and the argument list that starts a
 * debug session.
 */
package com.jalsalix.aussomintellijplugin.runtime;

import com.intellij.openapi.util.SystemInfo;
import com.jalsalix.aussomintellijplugin.debug.AussomLaunchArgs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CliRuntimeKind implements AussomRuntimeKind {
    public static final CliRuntimeKind INSTANCE = new CliRuntimeKind();
    public static final String ID = "CLI";
    public static final String DISPLAY_NAME = "Aussom CLI";
    public static final String MIN_VERSION = "1.1.7";

    private CliRuntimeKind() {
    }

    @Override public String id() { return ID; }
    @Override public String displayName() { return DISPLAY_NAME; }
    @Override public String minVersion() { return MIN_VERSION; }
    @Override public String versionFlag() { return "--version"; }

    @Override
    public List<String> discoveryCandidates() {
        // Paths come back in list order; an OS that is not Linux, Mac or Windows gets an empty
        // list.
        if (SystemInfo.isLinux) {
            return List.of(
                    "/usr/bin/aussom",
                    "/opt/aussom/bin/aussom",
                    "/usr/local/bin/aussom");
        }
        if (SystemInfo.isMac) {
            return List.of(
                    "/usr/local/bin/aussom",
                    "/opt/homebrew/bin/aussom",
                    "/Applications/aussom.app/Contents/MacOS/aussom");
        }
        if (SystemInfo.isWindows) {
            List<String> list = new ArrayList<>();
            String programFiles = System.getenv("ProgramFiles");
            // An unset or empty ProgramFiles falls back to the standard default, so Windows always
            // yields at least one candidate.
            if (programFiles == null || programFiles.isEmpty()) {
                programFiles = "C:\\Program Files";
            }
            list.add(Paths.get(programFiles, "Aussom", "aussom.exe").toString());
            String localAppData = System.getenv("LOCALAPPDATA");
            // The per-user location is added only when LOCALAPPDATA is set, so the list holds one
            // or two entries.
            if (localAppData != null && !localAppData.isEmpty()) {
                list.add(Paths.get(localAppData, "Programs", "Aussom", "aussom.exe").toString());
            }
            return list;
        }
        return List.of();
    }

    @Override
    public boolean matchesExecutable(Path executable) {
        // Only the file name is compared, lowercased with the root locale, so "Aussom.EXE" in any
        // directory matches.
        String name = executable.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.equals("aussom") || name.equals("aussom.exe");
    }

    @Override
    public List<String> debugCommand(Path executable, AussomLaunchArgs args) {
        // Optional flags follow -db in a fixed order; with test mode and port 5005 the result is
        // [exe, -db, -t, --debug-port, 5005].
        List<String> cmd = new ArrayList<>();
        cmd.add(executable.toString());
        cmd.add("-db");
        if (args.testMode()) {
            cmd.add("-t");
        }
        if (args.suspendOnEntry()) {
            cmd.add("--debug-suspend-on-entry");
        }
        // A null or blank log path adds no flag rather than an empty argument.
        if (args.dapLogFile() != null && !args.dapLogFile().isBlank()) {
            cmd.add("--debug-log");
            cmd.add(args.dapLogFile());
        }
        if (args.port() != null) {
            cmd.add("--debug-port");
            cmd.add(args.port().toString());
        }
        return cmd;
    }
}
