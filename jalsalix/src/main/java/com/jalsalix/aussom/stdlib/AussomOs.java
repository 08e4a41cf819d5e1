/*
 * Reports the host operating system and the system-wide modules directory, and runs external
 * commands for Aussom scripts. The OS is detected once at class load from os.name, and the modules
 * path is computed lazily and cached in a volatile static. exec wraps a single command string in
 * the platform shell, while execRaw passes each list item as a separate argument. Both hand off to
 * runProcess, which starts the child, drains its merged output on a StreamLogger thread, and
 * returns a map with success, result and, when the wait completes, exitCode.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.stdlib.console;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AussomOs {
    public enum OsType {
        WINDOWS,
        MAC,
        LINUX
    }

    private static final OsType DETECTED_OS = detectOs();
    private static volatile String SYSTEM_GLOBALS_PATH = null;

    /**
     * Names such as "Mac OS X" contain "mac". Any name that matches neither test, including an
     * empty one, is treated as LINUX.
     */
    private static OsType detectOs() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OsType.WINDOWS;
        } else if (name.contains("mac")) {
            return OsType.MAC;
        } else {
            return OsType.LINUX;
        }
    }

    public static OsType getOsType() {
        return DETECTED_OS;
    }

    public static boolean isWindows() {
        return DETECTED_OS == OsType.WINDOWS;
    }

    public static boolean isMac() {
        return DETECTED_OS == OsType.MAC;
    }

    public static boolean isLinux() {
        return DETECTED_OS == OsType.LINUX;
    }

    public static String getSystemGlobalsPath() {
        // Computed once and cached
        String cached = SYSTEM_GLOBALS_PATH;
        // Two threads may both miss the cache and compute the path, but both produce the same
        // string. The volatile field makes the stored value visible to later callers.
        if (cached != null) return cached;

        if (DETECTED_OS == OsType.LINUX) {
            cached = "/var/lib/aussom/modules/";
        } else if (DETECTED_OS == OsType.MAC) {
            cached = "/Library/Application Support/Aussom/modules/";
        } else if (DETECTED_OS == OsType.WINDOWS) {
            String programData = System.getenv("PROGRAMDATA");
            // An unset or empty PROGRAMDATA falls back to the default, giving
            // C:\ProgramData\Aussom\modules\ with a trailing separator.
            if (programData == null || programData.isEmpty()) {
                programData = "C:\\ProgramData";
            }
            cached = programData + "\\Aussom\\modules\\";
        } else {
            cached = "/var/lib/aussom/modules/";
        }
        SYSTEM_GLOBALS_PATH = cached;
        return cached;
    }

    /**
     * Drains a process stream line by line on its own thread, collecting the text and optionally
     * echoing it to the console. getResult is meant to be read only after the thread has been
     * joined.
     */
    private static class StreamLogger extends Thread {
        private InputStream is;
        private boolean logToStdOut = true;
        private StringBuffer sb = new StringBuffer();

        public StreamLogger(InputStream inputStream, boolean LogToStdOut) {
            this.is = inputStream;
            this.logToStdOut = LogToStdOut;
        }

        public String getResult() {
            return this.sb.toString();
        }

        @Override
        public void run() {
            String line = null;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                while ((line = br.readLine()) != null) {
                    // Every line gets a separator appended, so output "a" followed by "b" without
                    // a final newline is returned as two terminated lines.
                    this.sb.append(line + System.lineSeparator());
                    if (this.logToStdOut) {
                        console.get().log(line);
                    }
                }
            } catch (IOException ex) {
                // A read failure is recorded inside the collected output itself, so the caller
                // sees the message in result.
                this.sb.append(ex.getMessage() + System.lineSeparator());
                if (this.logToStdOut) {
                    console.get().err(ex.getMessage());
                }
                ex.printStackTrace();
            }
        }
    }

    public AussomType exec(Environment env, ArrayList<AussomType> args) {
        String cmd = ((AussomString) args.get(0)).getValue();
        boolean logToStdOut = ((AussomBool) args.get(1)).getValue();

        boolean isWindows = isWindows();

        List<String> cmdParts = new ArrayList<>();
        // Running through the shell lets the command string use pipes, redirects and quoting.
        // execRaw bypasses this step.
        if (isWindows) {
            cmdParts.add("cmd.exe");
            cmdParts.add("/c");
            cmdParts.add(cmd);
        } else {
            cmdParts.add("/bin/sh");
            cmdParts.add("-c");
            cmdParts.add(cmd);
        }

        return runProcess(cmdParts, logToStdOut);
    }

    public AussomType execRaw(Environment env, ArrayList<AussomType> args) {
        AussomList al = (AussomList) args.get(0);
        List<String> cmdParts = new ArrayList<>();
        for (AussomType at : al.getValue()) {
            cmdParts.add(at.getValueString());
        }
        boolean logToStdOut = ((AussomBool) args.get(1)).getValue();
        return runProcess(cmdParts, logToStdOut);
    }

    private AussomMap runProcess(List<String> cmdParts, boolean logToStdOut) {
        AussomMap ret = new AussomMap();
        // success starts true and result empty, and later steps only overwrite them.
        ret.getValue().put("success", new AussomBool(true));
        ret.getValue().put("result", new AussomString(""));

        ProcessBuilder pb = new ProcessBuilder(cmdParts);
        // Merging stderr into stdout means a single reader thread drains everything, so neither
        // pipe can fill up and stall the child.
        pb.redirectErrorStream(true); // merge stderr into stdout

        Process process;
        try {
            process = pb.start();
        } catch (IOException ex) {
            console.get().err("IOException: " + ex.getMessage());
            ret.getValue().put("success", new AussomBool(false));
            // On a start failure, the map has no exitCode key and result holds the exception
            // message.
            ret.getValue().put("result", new AussomString(ex.getMessage() == null ? "" : ex.getMessage()));
            return ret;
        }

        // Close child's stdin
        try {
            // Closing stdin gives the child end-of-file at once, instead of leaving it blocked
            // waiting for input.
            process.getOutputStream().close();
        } catch (IOException ignored) {}

        StreamLogger sl = new StreamLogger(process.getInputStream(), logToStdOut);
        // The reader starts before waitFor, so a child producing more output than the pipe buffer
        // holds can keep writing rather than block forever.
        sl.start();

        try {
            int exitCode = process.waitFor();
            ret.getValue().put("exitCode", new AussomInt(exitCode));
            // A nonzero exit code only flips success to false; the captured output is still
            // returned in result.
            if (exitCode != 0) {
                ret.getValue().put("success", new AussomBool(false));
            }
        } catch (InterruptedException e) {
            console.get().err(e.getMessage());
            ret.getValue().put("success", new AussomBool(false));
            // The child is ended, so it and the reader thread do not outlive the call.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }

        try {
            // Joining ensures all output has been read before getResult is called. If the join is
            // interrupted, the interrupt flag is restored.
            sl.join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        ret.getValue().put("result", new AussomString(sl.getResult()));
        return ret;
    }
}
