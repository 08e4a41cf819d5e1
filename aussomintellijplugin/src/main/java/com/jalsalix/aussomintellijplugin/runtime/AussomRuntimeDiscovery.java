package com.jalsalix.aussomintellijplugin.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds runtimes and asks them for their version.
 */
public final class AussomRuntimeDiscovery {

    /**
     * First dotted number in the version output, e.g. "1.1.7" in "aussom 1.1.7".
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");
    /**
     * A jar probe has to start a JVM, so the limit is generous; each probe can block its caller
     * for this long.
     */
    private static final long PROBE_TIMEOUT_SECONDS = 20;

    private AussomRuntimeDiscovery() {
    }

    /**
     * Runs the executable with the version flag and returns the version it prints, or null if
     * it cannot run, does not finish in time or prints no version. A jar cannot run by itself, so
     * it is run as the server: {@code java -cp <jar> <server main class> <flag>}.
     */
    public static String probeVersion(Path exe, String versionFlag) {
        // The extension check uses Locale.ROOT, so "Server.JAR" also counts as a jar whatever the
        // default locale.
        List<String> cmd = exe.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                ? List.of("java", "-cp", exe.toString(), ServerRuntimeKind.MAIN_CLASS, versionFlag)
                : List.of(exe.toString(), versionFlag);
        Process p;
        try {
            // Stderr is merged into stdout, so a version printed on either stream is found.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            return null;
        }
        try {
            // Closing stdin makes a runtime that reads input see end of stream instead of waiting
            // for the timeout.
            p.getOutputStream().close();
            // A version line is far smaller than the pipe buffer, so waiting before reading
            // cannot block the runtime.
            if (!p.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return null;
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = VERSION.matcher(out);
            // The pattern needs at least one dot, so output such as "build 7" alone gives null.
            return m.find() ? m.group() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Destroying here kills a process that timed out; after a normal exit it has no
            // effect.
            p.destroy();
        }
    }

    /**
     * The kind's install locations that hold a runtime of the kind, whose lower-cased path is not
     * yet known and that report a version, as new auto-discovered runtimes.
     */
    public static List<AussomRuntime> discoverCandidates(AussomRuntimeKind kind, Set<String> knownLowerCasePaths) {
        List<AussomRuntime> found = new ArrayList<>();
        for (String candidate : kind.discoveryCandidates()) {
            Path path = Paths.get(candidate);
            if (!Files.isRegularFile(path) || !kind.matchesExecutable(path)
                    || knownLowerCasePaths.contains(path.toString().toLowerCase())) {
                continue;
            }
            // This runs sequentially, so n candidates can block for up to n times the probe
            // timeout.
            String version = probeVersion(path, kind.versionFlag());
            if (version != null) {
                // Each find gets a fresh id and starts with accepted false, so an old version
                // still triggers the version dialog.
                found.add(new AussomRuntime(UUID.randomUUID().toString(), "aussom " + version + " (" + path + ")",
                        kind, path.toString(), version, true, false));
            }
        }
        return found;
    }
}
