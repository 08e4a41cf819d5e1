package com.jalsalix.apac.tui;

/**
 * Pure frame cycler for an APAC TUI status spinner. Holds a sequence of pre-rendered frames
 * (Unicode braille or ASCII fallback) and an internal index; calling {@link #advance()} steps
 * to the next frame and {@link #current()} returns it.
 * <p>
 * Has no IO or timing dependency; the driver thread that ticks it lives in
 * {@link com.jalsalix.apac.tui.AnsiTui}.
 */
public final class Spinner {

    /** Braille-pattern dot frames used by default in capable terminals. */
    /* package-private */ static final String[] BRAILLE = {
        "\u280b", "\u2819", "\u2839", "\u2838", "\u283c",
        "\u2834", "\u2826", "\u2827", "\u2807", "\u280f"
    };

    /** ASCII pipe-style fallback. */
    /* package-private */ static final String[] ASCII = {
        "|", "/", "-", "\\"
    };

    private final String[] frames;
    /**
     * Always within [0, frames.length); advance wraps and reset returns to 0. Not synchronized
     * itself, so callers serialize access.
     */
    private int index;

    /**
     * Build a spinner with the given frame set.
     *
     * @param unicode {@code true} for braille glyphs; {@code false} for ASCII fallbacks
     */
    public Spinner(boolean unicode) {
        // Uses the shared static arrays directly, so the frame arrays must not be modified.
        this.frames = unicode ? BRAILLE : ASCII;
        this.index = 0;
    }

    /**
     * Return the currently-displayed frame.
     *
     * @return the active frame string (never {@code null})
     */
    public String current() {
        return frames[index];
    }

    /**
     * Advance to the next frame, wrapping at the end of the frame set.
     */
    public void advance() {
        // Wraps to 0 after the last frame: with four ASCII frames, index 3 advances to 0.
        index = (index + 1) % frames.length;
    }

    /**
     * Reset the frame pointer to the first frame.
     */
    public void reset() {
        index = 0;
    }

    /**
     * Return the number of frames in the active frame set.
     *
     * @return the frame count
     */
    public int frameCount() {
        return frames.length;
    }
}
