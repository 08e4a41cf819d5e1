package com.jalsalix.apac;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helper methods and operating system types for cross platform path control.
 */
public final class SystemGlobals {

    /**
     * OS type descriptors.
     */
    public enum OsType { WINDOWS, MAC, LINUX }

    /**
     * The operating system type.
     */
    private static final OsType DETECTED_OS = detectOs();

    /**
     * Cache for the aussom module path.
     */
    private static volatile String CACHED_PATH = null;

    private SystemGlobals() {}

    /**
     * Returns the detected OS type.
     *
     * @return OS type.
     */
    public static OsType getOsType() {
        return DETECTED_OS;
    }

    /**
     * Detects the OS type.
     *
     * @return OS type.
     */
    private static OsType detectOs() {
        // A missing os.name gives an empty string, which falls through to LINUX.
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OsType.WINDOWS;
        } else if (name.contains("mac")) {
            return OsType.MAC;
        }
        return OsType.LINUX;
    }

    /**
     * Returns the global module directory for the current OS as a path string.
     *
     *   Linux:    /var/lib/aussom/modules/
     *   Mac:      /Library/Application Support/Aussom/modules/
     *   Windows:  $PROGRAMDATA\Aussom\modules\
     *
     * @return Global module directory path.
     */
    public static String getPath() {
        // Reads the volatile once; a race only computes the same value twice, which is harmless.
        String cached = CACHED_PATH;
        if (cached != null) {
            return cached;
        }

        if (DETECTED_OS == OsType.LINUX) {
            cached = "/var/lib/aussom/modules/";
        } else if (DETECTED_OS == OsType.MAC) {
            cached = "/Library/Application Support/Aussom/modules/";
        } else if (DETECTED_OS == OsType.WINDOWS) {
            String programData = System.getenv("PROGRAMDATA");
            if (programData == null || programData.isEmpty()) {
                // Used when PROGRAMDATA is unset or empty, so the path is never built from a blank
                // prefix.
                programData = "C:\\ProgramData";
            }
            cached = programData + "\\Aussom\\modules\\";
        } else {
            // Unreachable with the current three OS types; it keeps the value non-null if the enum
            // grows.
            cached = "/var/lib/aussom/modules/";
        }

        CACHED_PATH = cached;
        return cached;
    }

    /**
     * Returns the global module directory as a Path object.
     *
     * @return Global modules directory as a path.
     */
    public static Path getModulesDir() {
        return Paths.get(getPath());
    }

    /**
     * Checks if the global directory is writable by the current user.
     *
     * Returns:
     *   true if the directory exists and can be written to.
     *   true if the directory does not exist but a parent directory up the chain
     *        is writable.
     *   false in all other cases.
     *
     * @return True if global directory is writable.
     */
    public static boolean isWritable() {
        Path dir = getModulesDir();
        if (Files.exists(dir)) {
            // Checks the directory when it exists; the parent chain is checked only when it does
            // not.
            return Files.isWritable(dir);
        }
        // Walk up the tree to find the nearest existing parent directory.
        for (Path parent = dir.getParent(); parent != null; parent = parent.getParent()) {
            if (Files.exists(parent)) {
                return Files.isWritable(parent);
            }
        }
        // If we get to the root and nothing exists, we're not writable.
        return false;
    }
}
