package com.jalsalix.apac.tui;

/**
 * Palette and ANSI escape wrappers for the APAC TUI. Construction is private; the class
 * is used only as a namespace for the named constants.
 * <p>
 * All color constants are 24-bit truecolor SGR escape sequences (ESC + "[38;2;R;G;B m").
 */
public final class Theme {

    /** ANSI reset escape sequence; restores default terminal colors and attributes. */
    public static final String RESET = "\u001B[0m";

    /** Truecolor escape for the APAC teal accent (#1AABAB). */
    public static final String COLOR_TEAL = "\u001B[38;2;26;171;171m";

    /** Truecolor escape for the APAC gold success color (#F5C840). */
    public static final String COLOR_GOLD = "\u001B[38;2;245;200;64m";

    /** Truecolor escape for the APAC amber warning color (#F07530). */
    public static final String COLOR_AMBER = "\u001B[38;2;240;117;48m";

    /** Truecolor escape for the APAC red error color (#D94438). */
    public static final String COLOR_RED = "\u001B[38;2;217;68;56m";

    /** Truecolor escape for the APAC muted gray (#6B6E82). */
    public static final String COLOR_MUTED = "\u001B[38;2;107;110;130m";

    /** Arrow marker prefix for {@code Tui::info} lines. */
    public static final String MARKER_INFO = "\u2192";

    /** Checkmark marker prefix for {@code Tui::success} lines. */
    public static final String MARKER_SUCCESS = "\u2713";

    /** Bang marker prefix for {@code Tui::warning} lines. */
    public static final String MARKER_WARNING = "!";

    /** Cross marker prefix for {@code Tui::error} lines. */
    public static final String MARKER_ERROR = "\u2717";

    /**
     * Wrap the given text in an ANSI color escape and reset suffix, or return the text
     * unchanged if the color is {@code null} or empty.
     *
     * @param text the raw text to wrap
     * @param color an ANSI SGR escape sequence (e.g. {@link #COLOR_TEAL}), or null/empty to skip
     * @return the colored text, or the original text when {@code color} is null/empty
     */
    public static String colorize(String text, String color) {
        // A null or empty color returns the text with no RESET appended, so no escape bytes are
        // added.
        if (color == null || color.isEmpty()) {
            return text;
        }
        // Reset comes after the text so the color does not bleed into whatever is printed next.
        return color + text + RESET;
    }

    private Theme() {
        // Namespace pattern -- not instantiated.
    }
}
