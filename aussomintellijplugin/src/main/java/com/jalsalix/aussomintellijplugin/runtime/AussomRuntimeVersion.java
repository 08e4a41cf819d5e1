package com.jalsalix.aussomintellijplugin.runtime;

/**
 * Compares dotted numeric versions such as "1.1.7".
 */
public final class AussomRuntimeVersion {

    private AussomRuntimeVersion() {
    }

    /**
     * Whether the version is the minimum or newer, part by part ("1.10" is newer than "1.9";
     * missing parts count as 0). A null or unparsable version gives false, so the caller treats
     * it as too old.
     */
    public static boolean isAtLeast(String version, String minVersion) {
        // An unparsable minimum gives false as well, so every check fails until the minimum is
        // fixed.
        int[] have = parse(version);
        int[] need = parse(minVersion);
        if (have == null || need == null) {
            return false;
        }
        // Example: "1.1" against "1.1.0" pads the shorter side with 0, parts 1=1, 1=1, 0=0, so the
        // result is true.
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? have[i] : 0;
            int n = i < need.length ? need[i] : 0;
            if (h != n) {
                // The first differing part decides: 1.1.10 against 1.1.7 compares 10 with 7 and
                // gives true.
                return h > n;
            }
        }
        return true;
    }

    private static int[] parse(String version) {
        // Surrounding spaces are allowed, but "v1.2", "1.2-beta", "1." and "" are rejected.
        if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] parts = version.trim().split("\\.");
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            // A part too large for an int, such as "99999999999", lands here and counts as
            // unreadable.
            return null;
        }
        return out;
    }
}
