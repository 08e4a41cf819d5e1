package com.jalsalix.apac.tui;

import java.io.PrintStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Styled APAC TUI backed by ANSI escape sequences. Normal, info, success and warning lines go
 * to the {@code out} constructor argument; error lines go to {@code err}.
 * <p>
 * The status line is drawn on {@code out} and animated on a 100ms tick from a dedicated daemon
 * thread. The StatusLine clears its line before each log line and redraws itself afterwards
 * under its own lock.
 * <p>
 * A {@link Runtime#addShutdownHook(Thread) shutdown hook} clears the status line on JVM
 * exit so an interrupted run doesn't leave a frozen spinner mid-line.
 */
public final class AnsiTui implements Tui {

    /**
     * One spinner frame is advanced per tick, so a full braille cycle of ten frames takes about
     * one second.
     */
    private static final long TICK_MS = 100;

    private final PrintStream out;
    private final PrintStream err;
    private final StatusLine status;
    /**
     * Shared by close() and the shutdown hook so the clear-and-stop sequence runs at most once,
     * whichever fires first.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Guarded by this instance's monitor; only startSpinnerThread and stopSpinnerThread read or
     * write it.
     */
    private Thread spinnerThread;
    private final Thread shutdownHook;

    /**
     * Build an ANSI TUI with Unicode glyphs.
     *
     * @param out normal-output and status stream
     * @param err error-line stream
     */
    public AnsiTui(PrintStream out, PrintStream err) {
        this(out, err, true);
    }

    /**
     * Build an ANSI TUI with explicit Unicode capability.
     *
     * @param out normal-output and status stream
     * @param err error-line stream
     * @param unicode {@code true} to use Unicode glyphs; {@code false} for ASCII fallbacks
     */
    public AnsiTui(PrintStream out, PrintStream err, boolean unicode) {
        this.out = Objects.requireNonNull(out, "out");
        this.err = Objects.requireNonNull(err, "err");
        this.status = new StatusLine(out, new Spinner(unicode), new ProgressBar(unicode));
        // Built once and kept so close() can deregister the exact same Thread object it
        // registered.
        this.shutdownHook = new Thread(this::shutdownClose, "apac-tui-shutdown");
        try {
            // Registering from the constructor means every AnsiTui instance holds a hook until
            // close() removes it.
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // JVM is already shutting down; skip hook registration.
        }
    }

    /** {@inheritDoc} */
    @Override
    public void println(String text) {
        // Routed through the StatusLine lock so the spinner thread cannot redraw between the clear
        // and the log line.
        status.writeLogLine(text, out);
    }

    /** {@inheritDoc} */
    @Override
    public void info(String text) {
        status.writeLogLine(Theme.colorize(Theme.MARKER_INFO, Theme.COLOR_TEAL) + " " + text, out);
    }

    /** {@inheritDoc} */
    @Override
    public void success(String text) {
        status.writeLogLine(Theme.colorize(Theme.MARKER_SUCCESS, Theme.COLOR_GOLD) + " " + text, out);
    }

    /** {@inheritDoc} */
    @Override
    public void warning(String text) {
        status.writeLogLine(Theme.colorize(Theme.MARKER_WARNING, Theme.COLOR_AMBER) + " " + text, out);
    }

    /** {@inheritDoc} */
    @Override
    public void error(String text) {
        // Error lines go to err, but the clear and redraw of the status line still happen on out.
        status.writeLogLine(
                Theme.colorize(Theme.MARKER_ERROR, Theme.COLOR_RED) + " "
                        + Theme.colorize(text, Theme.COLOR_RED),
                err);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void startStatus(String taskName) {
        status.start(taskName);
        startSpinnerThread();
    }

    /** {@inheritDoc} */
    @Override
    public void tickStatus(int percent) {
        status.tick(percent);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void endStatus(String summary) {
        // The thread is interrupted before clearing; if it is mid-animate, StatusLine's lock makes
        // clear wait, and animate is a no-op once inactive.
        stopSpinnerThread();
        status.clear();
        if (summary != null && !summary.isEmpty()) {
            out.println(summary);
            out.flush();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Only the first caller proceeds; a second close, or the hook after close, returns here.
        if (closed.getAndSet(true)) {
            return;
        }
        try {
            stopSpinnerThread();
            status.clear();
        } finally {
            // Deregistration sits in finally so the hook is removed even if stopping or clearing
            // throws.
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
                // JVM is already shutting down; the hook will not fire again anyway.
            }
        }
    }

    /**
     * Runs on the JVM shutdown thread; it does not remove the hook, since removal is not allowed
     * during shutdown.
     */
    private void shutdownClose() {
        if (closed.getAndSet(true)) {
            return;
        }
        stopSpinnerThread();
        status.clear();
    }

    private synchronized void startSpinnerThread() {
        // Repeated startStatus calls reuse a live thread instead of spawning a second one.
        if (spinnerThread != null && spinnerThread.isAlive()) {
            return;
        }
        spinnerThread = new Thread(this::spinnerLoop, "apac-tui-spinner");
        // Daemon so a forgotten endStatus or close never keeps the JVM alive.
        spinnerThread.setDaemon(true);
        spinnerThread.start();
    }

    private synchronized void stopSpinnerThread() {
        Thread t = spinnerThread;
        if (t == null) {
            return;
        }
        // Cleared before interrupting so a following startSpinnerThread creates a fresh thread;
        // this method does not wait for the old one to exit.
        spinnerThread = null;
        t.interrupt();
    }

    private void spinnerLoop() {
        // The loop also exits on its own once the status line goes inactive, even without an
        // interrupt.
        while (!Thread.currentThread().isInterrupted() && status.isActive()) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException ie) {
                // Re-asserts the interrupt flag before leaving, per the usual InterruptedException
                // convention.
                Thread.currentThread().interrupt();
                return;
            }
            // Rechecked after the sleep because endStatus may have cleared the line meanwhile.
            if (status.isActive()) {
                status.animate();
            }
        }
    }
}
