package com.jalsalix.apac.tui;

import java.io.PrintStream;
import java.util.Objects;

/**
 * Plain-text APAC TUI fallback used when ANSI styling should not be emitted. Error lines are
 * written to {@code err}; everything else goes to {@code out}.
 */
public final class PlainTui implements Tui {

    private final PrintStream out;
    private final PrintStream err;

    /**
     * Build a plain TUI. Normal, info, success and warning lines go to {@code out}; error
     * lines go to {@code err}.
     *
     * @param out normal-output stream
     * @param err error-line stream
     */
    public PlainTui(PrintStream out, PrintStream err) {
        this.out = Objects.requireNonNull(out, "out");
        this.err = Objects.requireNonNull(err, "err");
    }

    /** {@inheritDoc} */
    @Override
    public void println(String text) {
        // Writes directly with no flush; PlainTui keeps no status line, so nothing needs clearing
        // first.
        out.println(text);
    }

    /** {@inheritDoc} */
    @Override
    public void info(String text) {
        out.println(Theme.MARKER_INFO + " " + text);
    }

    /** {@inheritDoc} */
    @Override
    public void success(String text) {
        out.println(Theme.MARKER_SUCCESS + " " + text);
    }

    /** {@inheritDoc} */
    @Override
    public void warning(String text) {
        out.println(Theme.MARKER_WARNING + " " + text);
    }

    /** {@inheritDoc} */
    @Override
    public void error(String text) {
        // Markers are emitted uncolored, so a non-ASCII marker glyph still reaches the plain
        // stream as is.
        err.println(Theme.MARKER_ERROR + " " + text);
    }

    /** {@inheritDoc} */
    @Override
    public void startStatus(String taskName) {
        // intentionally empty -- plain mode does not render status
    }

    /** {@inheritDoc} */
    @Override
    public void tickStatus(int percent) {
        // intentionally empty -- plain mode does not render status
    }

    /** {@inheritDoc} */
    @Override
    public void endStatus(String summary) {
        // Mirrors AnsiTui.endStatus: a null or empty summary prints nothing, not even a blank
        // line.
        if (summary != null && !summary.isEmpty()) {
            out.println(summary);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // no-op
    }
}
