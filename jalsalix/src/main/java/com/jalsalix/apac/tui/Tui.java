package com.jalsalix.apac.tui;

import java.io.PrintStream;

/**
 * Host-side styled-terminal-user-interface driver for the APAC compiler.
 * <p>
 * When no console is attached the {@link #create(Mode, PrintStream, PrintStream)} factory in
 * {@link Mode#AUTO} returns {@link PlainTui} so piped / redirected runs degrade to plain text.
 * {@link #NOOP} discards all output.
 */
public interface Tui {

    /**
     * AUTO is also the default branch of create().
     */
    enum Mode {
        /** Use ANSI output only when a console is attached. */
        AUTO,

        /** Always emit ANSI. */
        FORCE,

        /** Never emit ANSI; plain text only. */
        OFF
    }

    /** Plain line without a marker. */
    void println(String text);

    /** Arrow-marker info line. */
    void info(String text);

    /** Check-mark success line. */
    void success(String text);

    /** Bang-marker warning line. */
    void warning(String text);

    /** X-marker error line. */
    void error(String text);

    /** Begin a status-line spinner with the given task label. */
    void startStatus(String taskName);

    /** Update the percent-complete indicator. */
    void tickStatus(int percent);

    /** End the spinner and emit the supplied summary. */
    void endStatus(String summary);

    /** Release any owned resources; status line cleared; spinner thread stopped. */
    void close();

    /**
     * Factory. Always returns a non-null Tui; returns {@link AnsiTui} for {@link Mode#FORCE},
     * {@link PlainTui} for {@link Mode#OFF}, and otherwise decides by whether
     * {@code System.console()} is available.
     *
     * @param mode controls ANSI selection
     * @param out normal-output target
     * @param errTarget error-line target
     * @return a {@link Tui} ready for use; never null
     */
    static Tui create(Mode mode, PrintStream out, PrintStream errTarget) {
        boolean useAnsi;
        // Switching on a null mode throws NullPointerException; callers must pass a Mode.
        switch (mode) {
            case OFF:
                useAnsi = false;
                break;
            case FORCE:
                useAnsi = true;
                break;
            case AUTO:
            default:
                // System.console() is null when stdin or stdout is redirected, so piped runs get
                // PlainTui.
                useAnsi = System.console() != null;
                break;
        }
        // AnsiTui gets Unicode glyphs here with no terminal capability check; only the
        // two-argument constructor is used.
        return useAnsi
                ? new AnsiTui(out, errTarget)
                : new PlainTui(out, errTarget);
    }

    /**
     * No-op Tui that lets the caller skip null checks. Every method is empty.
     */
    Tui NOOP = new Tui() {
        @Override
        public void println(String text) {
            // no-op
        }

        @Override
        public void info(String text) {
            // no-op
        }

        @Override
        public void success(String text) {
            // no-op
        }

        @Override
        public void warning(String text) {
            // no-op
        }

        @Override
        public void error(String text) {
            // no-op
        }

        @Override
        public void startStatus(String taskName) {
            // no-op
        }

        @Override
        public void tickStatus(int percent) {
            // no-op
        }

        @Override
        public void endStatus(String summary) {
            // no-op
        }

        @Override
        public void close() {
            // no-op
        }
    };
}
