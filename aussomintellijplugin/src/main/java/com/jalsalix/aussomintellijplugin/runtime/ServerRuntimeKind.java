package com.jalsalix.aussomintellijplugin.runtime;

import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.util.SystemInfo;
import com.jalsalix.aussomintellijplugin.debug.AussomLaunchArgs;
import com.jalsalix.aussomintellijplugin.debug.AussomServerLaunchArgs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The {@code aussom-server-X.Y.Z.jar} runtime kind. Builds command lines
 * using the {@code -s -t -ta -cf -ad} arg shape.
 *
 * <p>Auto-discovery is best-effort: it probes a few reasonable default
 * install locations per OS.
 */
public final class ServerRuntimeKind implements AussomRuntimeKind {

    public static final ServerRuntimeKind INSTANCE = new ServerRuntimeKind();

    public static final String ID = "SERVER";
    public static final String DISPLAY_NAME = "Aussom Server";
    public static final String MIN_VERSION = "1.0.0";

    /** Java's {@code -cp} entry point for the server jar. */
    public static final String MAIN_CLASS = "com.jalsalix.aussomserver.Main";

    /** System class loader the server is launched with. */
    public static final String SYSTEM_CLASS_LOADER = "com.jalsalix.aussomserver.AussomServerClassLoader";

    /** Matches {@code aussom-server-MAJOR.MINOR.PATCH.jar} (case-insensitive). */
    private static final Pattern VERSIONED_JAR = Pattern.compile(
            "aussom-server-\\d+\\.\\d+\\.\\d+\\.jar", Pattern.CASE_INSENSITIVE);

    private ServerRuntimeKind() {}

    @Override public String id() { return ID; }
    @Override public String displayName() { return DISPLAY_NAME; }
    @Override public String minVersion() { return MIN_VERSION; }
    @Override public String versionFlag() { return "-v"; }

    @Override
    public List<String> discoveryCandidates() {
        if (SystemInfo.isLinux) {
            return List.of(
                    "/opt/aussom-server/aussom-server.jar",
                    "/usr/local/lib/aussom-server/aussom-server.jar"
            );
        }
        if (SystemInfo.isMac) {
            return List.of(
                    "/usr/local/lib/aussom-server/aussom-server.jar",
                    "/opt/homebrew/lib/aussom-server/aussom-server.jar"
            );
        }
        if (SystemInfo.isWindows) {
            String programFiles = System.getenv("ProgramFiles");
            // Falls back to the usual default when the variable is unset or empty.
            if (programFiles == null || programFiles.isEmpty()) programFiles = "C:\\Program Files";
            return List.of(Paths.get(programFiles, "Aussom Server", "aussom-server.jar").toString());
        }
        // Other operating systems get no candidates, so discovery finds nothing there.
        return List.of();
    }

    @Override
    public boolean matchesExecutable(Path executable) {
        // Compared in lower case so that file names differing only in letter case still match,
        // matching the case-insensitive pattern.
        String name = executable.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.equals("aussom-server.jar")
                || name.equals("aussom-server-jar-with-dependencies.jar")
                || VERSIONED_JAR.matcher(name).matches();
    }

    /**
     * Minimal debug command — used by callers that haven't gone through
     * {@link #buildJavaCommand}. Plain {@code java -cp jar com.jalsalix.aussomserver.Main}
     * with no app/test target.
     */
    @Override
    public List<String> debugCommand(Path jar, AussomLaunchArgs args) {
        List<String> cmd = new ArrayList<>();
        cmd.add("java");
        cmd.add("-cp");
        cmd.add(jar.toString());
        cmd.add(MAIN_CLASS);
        return cmd;
    }

    /**
     * Build a full server-run command line. Spawns {@code MAIN_CLASS} in
     * server mode ({@code -s}) with the config file ({@code -cf}) and apps
     * directory ({@code -ad}), after the user-supplied JVM options and the
     * system-class-loader hook.
     */
    public List<String> buildJavaCommand(Path jar, AussomServerLaunchArgs args) {
        List<String> cmd = baseJavaCommand(jar, args);
        cmd.add(MAIN_CLASS);
        // Arguments after MAIN_CLASS go to the server; everything before it goes to the JVM.
        cmd.add("-s");                       // server mode
        cmd.add("-cf");
        cmd.add(args.configPath().toString());
        cmd.add("-ad");
        cmd.add(args.appsDir().toString());
        appendDebugFlags(cmd, args);
        return cmd;
    }

    /**
     * Build a full server-test command line via {@code -t} or {@code -ta}.
     */
    public List<String> buildTestCommand(Path jar, AussomServerLaunchArgs args,
                                         Path testFile, boolean testAll) {
        List<String> cmd = baseJavaCommand(jar, args);
        cmd.add(MAIN_CLASS);
        // -ta is passed instead of -t when testAll is set; in both cases testFile follows as the
        // next argument.
        cmd.add(testAll ? "-ta" : "-t");
        cmd.add(testFile.toString());
        appendDebugFlags(cmd, args);
        return cmd;
    }

    private static List<String> baseJavaCommand(Path jar, AussomServerLaunchArgs args) {
        List<String> cmd = new ArrayList<>();
        cmd.add("java");
        // User-supplied JVM options go before the class-loader hook.
        for (String opt : ParametersList.parse(args.jvmOptions())) {
            cmd.add(opt);
        }
        // The system class loader property must come before -cp and the main class, since the JVM
        // reads it at startup.
        cmd.add("-Djava.system.class.loader=" + SYSTEM_CLASS_LOADER);
        if (args.secureKey() != null && !args.secureKey().isBlank()) {
            // Passed as a system property only when a non-blank key is set; otherwise it is
            // omitted entirely.
            cmd.add("-Daussomserver.key=" + args.secureKey());
        }
        cmd.add("-cp");
        cmd.add(classpathOf(jar, args.libDir()));
        return cmd;
    }

    private static void appendDebugFlags(List<String> cmd, AussomServerLaunchArgs args) {
        // Debug flags are appended after the mode arguments and only when debugging is on;
        // suspend-on-entry has no effect without -db.
        if (!args.debug()) return;
        cmd.add("-db");
        if (args.suspendOnEntry()) {
            cmd.add("--debug-suspend-on-entry");
        }
    }

    static String classpathOf(Path jar, Path libDirOverride) {
        // An explicit lib directory wins; otherwise lib next to the jar is used, e.g.
        // /opt/aussom-server/aussom-server.jar gives /opt/aussom-server/lib.
        Path libDir = libDirOverride != null
                ? libDirOverride
                : (jar.getParent() == null ? null : jar.getParent().resolve("lib"));
        String sep = SystemInfo.isWindows ? ";" : ":";
        // A bare file name with no parent directory and no override gets only the jar on the
        // classpath.
        if (libDir == null) {
            return jar.toString();
        }
        return jar + sep + libDir + (SystemInfo.isWindows ? "\\*" : "/*");
    }
}
