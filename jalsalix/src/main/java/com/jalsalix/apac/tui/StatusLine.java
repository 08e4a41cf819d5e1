package com.jalsalix.apac.tui;

import java.io.PrintStream;

/**
 * Mutable view model for the bottom-line APAC TUI widget. Composes a {@link Spinner} frame,
 * a {@link ProgressBar} bar, an integer percent, and an optional task label, then prints
 * them as a single line. The {@link #animate()} method advances the spinner
 * frame and redraws without changing percent or task name -- the 100 ms tick thread calls
 * this between progress callbacks.
 * <p>
 * When inactive, {@link #tick} / {@link #animate()} are no-ops so the caller can drive ticks
 * unconditionally.
 * <p>
 * {@link #writeLogLine(String, java.io.PrintStream)} clears the current status line, writes
 * the supplied text to the named stream, and re-emits the status line -- this is the
 * "atomic clear / print / redraw" used so APAC's normal output and the TUI's status / label
 * lines never interleave mid-write (a single synchronized method on the same instance keeps
 * the three sub-operations atomic).
 */
public final class StatusLine {

    /**
     * Carriage return moves to column 0, then erase-in-line code 2 blanks the whole line so a
     * shorter redraw leaves no leftover characters.
     */
    private static final String CLEAR_LINE = "\r\u001B[2K";

    private final PrintStream out;
    private final Spinner spinner;
    private final ProgressBar bar;
    /**
     * All fields are read and written only inside synchronized methods, which is what lets the
     * spinner thread and callers share this instance.
     */
    private boolean active;
    private String taskName = "";
    private int percent;

    public StatusLine(PrintStream out, Spinner spinner, ProgressBar bar) {
        this.out = out;
        this.spinner = spinner;
        this.bar = bar;
    }

    /**
     * Mark the status line active and display the initial state.
     *
     * @param taskName display label; {@code null} coerces to {@code ""}
     */
    public synchronized void start(String taskName) {
        this.taskName = (taskName != null) ? taskName : "";
        this.percent = 0;
        this.active = true;
        spinner.reset();
        redraw();
    }

    /**
     * Update the percent and redraw. No-op when inactive. Percent is clamped to {@code [0, 100]}.
     *
     * @param percent percent complete; clamped to {@code [0, 100]}
     */
    public synchronized void tick(int percent) {
        if (!active) {
            return;
        }
        this.percent = Math.max(0, Math.min(100, percent));
        // Progress updates advance the spinner too, so the glyph keeps moving even when ticks come
        // faster than the 100 ms animation.
        spinner.advance();
        redraw();
    }

    /**
     * Advance the spinner frame and redraw without changing percent or task name.
     */
    public synchronized void animate() {
        if (!active) {
            return;
        }
        spinner.advance();
        redraw();
    }

    /**
     * Clear the status line and mark it inactive. Subsequent ticks and animates are no-ops.
     */
    public synchronized void clear() {
        // Only an active line is erased, so repeated clear() calls print nothing further.
        if (!active) {
            return;
        }
        active = false;
        out.print(CLEAR_LINE);
        out.flush();
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Atomically clear the status line, write {@code logLine} to {@code target} followed by
     * a newline, and redraw the status line below it.
     *
     * @param logLine the APAC normal-output line
     * @param target the stream to write the line to ({@code out} for APAC normal output)
     */
    public synchronized void writeLogLine(String logLine, PrintStream target) {
        // When inactive the log line is written plainly, with no clear sequence and no redraw.
        if (active) {
            out.print(CLEAR_LINE);
            out.flush();
        }
        target.println(logLine);
        target.flush();
        if (active) {
            redraw();
        }
    }

    private void redraw() {
        String spinnerGlyph = Theme.colorize(spinner.current(), Theme.COLOR_TEAL);
        // Bar width is fixed at 20 cells; for example 45% draws 9 filled and 11 empty cells.
        String renderedBar = bar.render(percent, 20);
        String coloredBar = renderedBar.isEmpty() ? "" : Theme.colorize(renderedBar, Theme.COLOR_TEAL);

        StringBuilder sb = new StringBuilder();
        // Each redraw starts with its own clear, so the line is rewritten in place rather than
        // appended.
        sb.append(CLEAR_LINE);
        sb.append(spinnerGlyph);
        if (!coloredBar.isEmpty()) {
            sb.append(' ').append(coloredBar);
        }
        sb.append(' ').append(percent).append('%');
        if (!taskName.isEmpty()) {
            sb.append(' ').append(taskName);
        }
        // No newline is printed, so the cursor stays on the status line for the next in-place
        // rewrite.
        out.print(sb);
        out.flush();
    }
}
