package com.jalsalix.apac.tui;

/**
 * Pure renderer for an APAC progress bar. Emits a bracketed bar of {@code barWidth} cells
 * with filled and empty cells proportional to the given percentage. No ANSI here -- callers
 * color the bar via the Theme helper if desired.
 */
public final class ProgressBar {

    private static final char FILL_UNICODE = '\u2588';
    private static final char EMPTY_UNICODE = '\u2591';
    private static final char FILL_ASCII = '#';
    private static final char EMPTY_ASCII = '-';

    private final char fill;
    private final char empty;

    /**
     * Build a progress bar with the requested glyph rendering.
     *
     * @param unicode {@code true} for Unicode cells; {@code false} for ASCII fallbacks
     */
    public ProgressBar(boolean unicode) {
        this.fill = unicode ? FILL_UNICODE : FILL_ASCII;
        this.empty = unicode ? EMPTY_UNICODE : EMPTY_ASCII;
    }

    /**
     * Render a bracketed bar with the given number of cells at the given percent complete.
     * Percent is clamped to {@code [0, 100]}. The two bracket characters are added around the cells.
     *
     * @param percent percent complete; clamped to {@code [0, 100]}
     * @param barWidth number of cells, not counting the brackets
     * @return the rendered bar, or {@code ""} when {@code barWidth <= 0}
     */
    public String render(int percent, int barWidth) {
        // Zero or negative width yields an empty string with no brackets, which StatusLine checks
        // for to skip the bar.
        if (barWidth <= 0) {
            return "";
        }
        int p = Math.max(0, Math.min(100, percent));
        // Integer division rounds down, so a cell fills only once fully earned: 99% of 20 cells
        // gives 19, and only 100% gives 20.
        int filled = (p * barWidth) / 100;
        // Exact capacity: the cells plus the two bracket characters.
        StringBuilder sb = new StringBuilder(barWidth + 2);
        sb.append('[');
        for (int i = 0; i < barWidth; i++) {
            sb.append(i < filled ? fill : empty);
        }
        sb.append(']');
        return sb.toString();
    }
}
