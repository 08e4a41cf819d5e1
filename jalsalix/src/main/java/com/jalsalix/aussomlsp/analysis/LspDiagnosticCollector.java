package com.jalsalix.aussomlsp.analysis;

import com.aussom.LoggingInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * {@link LoggingInt} that turns the engine's {@code err(...)} /
 * {@code warn(...)} callbacks into LSP {@link Diagnostic}s. All
 * other output methods are ignored so the engine's output doesn't
 * end up in the LSP transport stream.
 *
 * <p>The accumulator list is owned by this object and is not
 * synchronized.</p>
 */
class LspDiagnosticCollector implements LoggingInt {

    private static final Logger LOG = Logger.getLogger(LspDiagnosticCollector.class.getName());

    /**
     * Message shapes recognised:
     * <ul>
     *   <li>{@code "line N, col M: text"}</li>
     *   <li>{@code "[N] : text"}</li>
     *   <li>{@code "text"} (no position)</li>
     * </ul>
     * We try both patterns; anything else falls back to line 1.
     */
    private static final Pattern LINE_COL_PATTERN =
        Pattern.compile("line\\s+(\\d+)(?:,\\s*col(?:umn)?\\s+(\\d+))?",
                        Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_LINE_PATTERN =
        Pattern.compile("\\[\\s*(\\d+)\\s*\\]\\s*:(.+)");

    private final List<Diagnostic> diagnostics = new ArrayList<>();

    @Override
    public void err(String message) {
        LOG.finest("Parser error captured: " + message);
        diagnostics.add(parseMessage(message, DiagnosticSeverity.Error));
    }

    @Override
    public void warn(String message) {
        LOG.finest("Parser warning captured: " + message);
        diagnostics.add(parseMessage(message, DiagnosticSeverity.Warning));
    }

    // Stdout-equivalent calls are inert by design; see class JavaDoc.
    @Override public void log(String str) { }
    @Override public void trc(String str) { }
    @Override public void dbg(String str) { }
    @Override public void info(String str) { }
    @Override public void print(String text) { }
    @Override public void println(String text) { }

    /** Returns the (unmodifiable) list of captured diagnostics. */
    List<Diagnostic> getDiagnostics() {
        return Collections.unmodifiableList(diagnostics);
    }

    /**
     * Single parser message → LSP diagnostic.
     *
     * @param message raw message from the engine; null or blank
     *     yields a placeholder text
     * @param severity LSP severity to attach
     * @return diagnostic with a single-char range at the parsed location
     */
    private Diagnostic parseMessage(String message, DiagnosticSeverity severity) {
        if (message == null || message.isBlank()) {
            // Line 0 maps to LSP line 0 through the max in buildDiagnostic.
            return buildDiagnostic(0, 0, "(empty error)", severity);
        }
        String trimmed = message.trim();

        // The bracket form is tried first; a "[N] :" message that also contains "line M" takes its
        // position from the brackets.
        Matcher fileLine = FILE_LINE_PATTERN.matcher(trimmed);
        if (fileLine.find()) {
            // The digits group has no length limit, so a very long number makes parseInt throw out
            // of err or warn.
            int line = Integer.parseInt(fileLine.group(1));
            String text = fileLine.group(2).trim();
            return buildDiagnostic(line, 0, text, severity);
        }

        Matcher lineCol = LINE_COL_PATTERN.matcher(trimmed);
        if (lineCol.find()) {
            int line = Integer.parseInt(lineCol.group(1));
            int col = lineCol.group(2) != null ? Integer.parseInt(lineCol.group(2)) : 0;
            // Strip the "line N, col M:" prefix from the message
            // so the diagnostic body is just the human-readable
            // reason. If the remainder is empty, fall back to the
            // whole raw message.
            String text = trimmed.replaceAll("(?i)line\\s+\\d+(?:,\\s*col(?:umn)?\\s+\\d+)?[:\\s]*", "").trim();
            if (text.isEmpty()) text = trimmed;
            return buildDiagnostic(line, col, text, severity);
        }

        // No position info — anchor to the top of the document so
        // the squiggle is at least visible.
        return buildDiagnostic(0, 0, trimmed, severity);
    }

    /**
     * Builds the diagnostic, converting the parser's 1-based
     * positions to LSP's 0-based ones.
     */
    private Diagnostic buildDiagnostic(int line, int col, String message,
                                       DiagnosticSeverity severity) {
        // Both line 1 and line 0 map to LSP line 0; column 0, used when none was parsed, maps to
        // 0.
        int lspLine = Math.max(0, line - 1);
        int lspCol = Math.max(0, col - 1);
        Position start = new Position(lspLine, lspCol);
        // End is start+1 char so the diagnostic has a non-empty
        // range.
        Position end = new Position(lspLine, Math.max(lspCol + 1, lspCol));
        Range range = new Range(start, end);
        return new Diagnostic(range, message, severity, "aussom");
    }
}
