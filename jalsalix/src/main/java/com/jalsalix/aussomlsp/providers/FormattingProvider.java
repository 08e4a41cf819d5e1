package com.jalsalix.aussomlsp.providers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Provides document and range formatting.
 *
 * <p>Uses a self-contained Aussom formatter that applies these rules in a
 * single brace-aware pass:
 *
 * <ul>
 *   <li>Block indentation using the client's tab-size / spaces preference</li>
 *   <li>Single spaces around assignment operators: {@code :=}, {@code +=},
 *       {@code -=}, {@code *=}, {@code /=}, {@code %=}, {@code =}</li>
 *   <li>Exactly one space between control-flow keywords and {@code (}
 *       ({@code if}, {@code while}, {@code for}, {@code switch}, {@code catch})</li>
 *   <li>No space before {@code ;}</li>
 *   <li>No consecutive blank lines (collapsed to one)</li>
 *   <li>Trailing newline at end of file</li>
 * </ul>
 * String literals and comments are kept as they are.
 */
public class FormattingProvider {

    private static final Logger LOG = Logger.getLogger(FormattingProvider.class.getName());

    // ----- Regular expressions applied to individual lines -------------------

    // Normalises spacing around all assignment / compound-assign operators.
    // Group 1 — the operator token (longest match first via alternation order).
    // Guards against:  ==  !=  <=  >=  (comparison operators that share the '=')
    private static final Pattern ASSIGN_SPACING = Pattern.compile(
        "\\s*(:=|\\+=|-=|\\*=|/=|%=|(?<![=!<>])=(?!=))\\s*"
    );

    // Ensures exactly one space between a control-flow keyword and its '('.
    private static final Pattern KEYWORD_PAREN = Pattern.compile(
        "\\b(if|while|for|switch|catch)\\s*\\("
    );

    // -------------------------------------------------------------------------

    /**
     * Format an entire document.
     *
     * @param content Full source text.
     * @param options Client formatting options (tab size, insert-spaces flag).
     * @return A single {@link TextEdit} replacing the whole document, or an
     *         empty list if content is empty.
     */
    public List<TextEdit> format(String content, FormattingOptions options) {
        // Null or empty content yields no edits, so an empty file never gains the trailing newline
        // that format() would add.
        if (content == null || content.isEmpty()) return new ArrayList<>();

        // A missing or non-positive tab size falls back to 4, and missing options mean spaces
        // rather than tabs.
        int tabSize  = (options != null && options.getTabSize() > 0)
                       ? options.getTabSize() : 4;
        boolean useSpaces = options == null || options.isInsertSpaces();

        LOG.fine("Formatting document (" + content.length() + " chars, tabSize=" + tabSize + ")");

        String formatted = new AussomFormatter(tabSize, useSpaces).format(content);

        // Build a single edit that spans the entire document.
        // Line-count of the original content tells us the right end position.
        String[] originalLines = content.split("\n", -1);
        // The split keeps trailing empty strings because of the -1 limit, so the edit reaches the
        // true end of the text. For example, "a\nb\n" splits into ["a", "b", ""] and the edit ends
        // at line 2, column 0.
        int lastLine = Math.max(0, originalLines.length - 1);
        int lastCol  = originalLines[lastLine].length();

        Range fullRange = new Range(
            new org.eclipse.lsp4j.Position(0, 0),
            new org.eclipse.lsp4j.Position(lastLine, lastCol)
        );

        // This list is immutable, unlike the empty ArrayList returned above, so callers must not
        // add to it.
        return List.of(new TextEdit(fullRange, formatted));
    }

    /**
     * Format only the lines covered by {@code range}.
     *
     * <p>The selected lines are formatted at the brace depth that the lines
     * before them reach.
     *
     * @param content Full source text (used only to grab the selected lines).
     * @param range   LSP range (0-based) to reformat.
     * @param options Client formatting options.
     */
    public List<TextEdit> formatRange(String content, Range range, FormattingOptions options) {
        if (content == null || content.isEmpty()) return new ArrayList<>();

        String[] lines    = content.split("\n", -1);
        // A start line past the last line leaves rangeContent empty, and the formatter then
        // returns an empty replacement.
        int startLine     = range.getStart().getLine();
        int endLine       = range.getEnd().getLine();

        // Gather the text of the selected lines (used for the isolated formatter pass).
        StringBuilder rangeContent = new StringBuilder();
        // Lines beyond the end of the document are skipped because the loop stops at the last
        // existing line.
        for (int i = startLine; i <= Math.min(endLine, lines.length - 1); i++) {
            rangeContent.append(lines[i]);
            if (i < endLine) rangeContent.append("\n");
        }

        int tabSize    = (options != null && options.getTabSize() > 0)
                         ? options.getTabSize() : 4;
        boolean useSpaces = options == null || options.isInsertSpaces();

        // formatLines is used instead of format(), so line endings are not normalised and no
        // end-of-file newline rule applies. The lines before the range go through the same
        // formatter first, so the range starts at their brace depth.
        AussomFormatter formatter = new AussomFormatter(tabSize, useSpaces);
        formatter.formatLines(String.join("\n", Arrays.copyOfRange(lines, 0, Math.min(startLine, lines.length))));
        String formatted = formatter.formatLines(rangeContent.toString());
        // The edit ends before the line break of its last line, so the last "\n" is dropped.
        if (formatted.endsWith("\n")) formatted = formatted.substring(0, formatted.length() - 1);

        // The edit always covers whole lines, from column 0 of the start line to the end of the
        // end line, whatever character offsets the client sent.
        Range editRange = new Range(
            new org.eclipse.lsp4j.Position(startLine, 0),
            new org.eclipse.lsp4j.Position(endLine, endLine < lines.length
                                                    ? lines[endLine].length() : 0)
        );

        return List.of(new TextEdit(editRange, formatted));
    }

    // =========================================================================
    // Inner formatter class
    // =========================================================================

    /**
     * Single-pass, line-by-line Aussom formatter.
     *
     * <p>Indent depth is tracked via leading-{@code }} counting and net
     * opening-{@code {} adjustment, so the algorithm works on partial
     * code blocks (range formatting) as well as whole documents.
     */
    static final class AussomFormatter {

        /**
         * One indentation unit, repeated once per brace depth.
         */
        private final String indent;

        /** Brace depth reached so far; it carries over from one formatLines call to the next. */
        private int depth = 0;

        /**
         * Closing mark of a block comment or triple-quoted string left open at the end of the
         * last line, or null.
         */
        private String open = null;

        AussomFormatter(int tabSize, boolean useSpaces) {
            // With tabs, tabSize has no effect and each level is a single tab.
            this.indent = useSpaces ? " ".repeat(tabSize) : "\t";
        }

        /**
         * Format source text as a complete Aussom document.
         * Guarantees a trailing newline.
         */
        String format(String content) {
            // Normalise line endings to LF.
            content = content.replace("\r\n", "\n").replace("\r", "\n");
            // Line endings are already LF at this point, so splitting on '\n' in formatLines
            // leaves no stray '\r' in any line.
            String result = formatLines(content);
            // Ensure exactly one trailing newline.
            result = result.stripTrailing() + "\n";
            // All trailing whitespace, including trailing blank lines, is dropped before one
            // newline is added. For example, "x\n\n\n" becomes "x\n", and input that formats to
            // only whitespace becomes "\n".
            return result;
        }

        /**
         * Re-indent and normalise a block of code lines, tracking brace depth
         * from where the previous call left it (zero at first).  Safe to call on partial snippets.
         */
        String formatLines(String content) {
            // Trailing empty lines survive the split and are handled as blank lines below.
            String[] lines = content.split("\n", -1);
            StringBuilder out = new StringBuilder();
            boolean lastWasBlank = false;

            for (int i = 0; i < lines.length; i++) {
                // A line that starts inside a triple-quoted string belongs to the string's value
                // and is kept exactly.
                if (open != null && !open.equals("*/")) {
                    depth += countOpenBraces(mask(lines[i], new ArrayList<>()));
                    out.append(lines[i]).append("\n");
                    lastWasBlank = false;
                    continue;
                }
                boolean inComment = open != null;
                // The original indentation is discarded, and only brace depth decides the new
                // indent.
                String line = lines[i].trim();
                // String literals and comments are masked, so the rules below only see code.
                List<String> literals = new ArrayList<>();
                String code = mask(line, literals);

                // Count leading '}'s — these decrease depth BEFORE we print the line.
                int closingBraces = countLeadingChar(code, '}');
                // Clamping stops String.repeat from throwing on a negative count when a snippet
                // closes more braces than it opens. For example, at depth 1 the line "} else {" is
                // printed at depth 0, and depth is back to 1 afterwards.
                depth = Math.max(0, depth - closingBraces);

                if (line.isEmpty()) {
                    // Collapse consecutive blank lines to one.
                    if (!lastWasBlank && i > 0) {
                        // A blank first line is dropped entirely, and blank lines are emitted
                        // without indentation.
                        out.append("\n");
                        lastWasBlank = true;
                    }
                    continue;
                }
                lastWasBlank = false;

                // Apply single-line spacing rules.
                String formatted = unmask(applyLineRules(code), literals);
                // A continuation line of a block comment keeps its " * " alignment.
                if (inComment && line.startsWith("*")) formatted = " " + formatted;

                // Emit with current indentation.
                out.append(indent.repeat(depth)).append(formatted).append("\n");

                // Update depth for opening braces that are NOT closed again on
                // the same line, outside literals and comments.
                // Leading closing braces were already applied above.
                depth += countOpenBraces(code.substring(closingBraces));
                depth = Math.max(0, depth);
            }

            return out.toString();
        }

        /**
         * Apply per-line spacing rules: assignment operators, keyword–paren
         * spacing, and space-before-semicolon removal.
         */
        private String applyLineRules(String line) {
            // Fix assignment spacing — replace operator with canonical form.
            line = ASSIGN_SPACING.matcher(line).replaceAll(m -> " " + m.group(1).trim() + " ");

            // Fix keyword–paren spacing.
            line = KEYWORD_PAREN.matcher(line).replaceAll(m -> m.group(1) + " (");

            // Remove space between expression end and ';'.
            line = line.replaceAll("\\s+;", ";");

            // Collapse any double-spaces left behind by the substitutions above.
            line = line.replaceAll("  +", " ").trim();

            // Example: "a  :=5 ;" becomes "a := 5;".
            return line;
        }

        /**
         * Replaces each string literal and comment of the line by a placeholder and saves it in
         * {@code literals}. A block comment or triple-quoted string still open at the line end is
         * kept in {@link #open}, and the next line starts inside it.
         */
        private String mask(String line, List<String> literals) {
            StringBuilder code = new StringBuilder();
            int i = 0;
            while (i < line.length()) {
                int start = i;
                String close = open;
                if (close == null) {
                    String rest = line.substring(i);
                    if (rest.startsWith("//")) close = "";
                    else if (rest.startsWith("/*")) close = "*/";
                    else if (rest.startsWith("\"\"\"") || rest.startsWith("'''")) close = rest.substring(0, 3);
                    else if (rest.startsWith("\"") || rest.startsWith("'")) close = rest.substring(0, 1);
                    else { code.append(line.charAt(i++)); continue; }
                    i += close.isEmpty() ? 2 : close.length();
                }
                // A line comment runs to the line end; a quoted string skips escaped characters.
                int end = -1;
                for (int j = i; !close.isEmpty() && j <= line.length() - close.length(); j++) {
                    if (close.length() == 1 && line.charAt(j) == '\\') j++;
                    else if (line.startsWith(close, j)) { end = j + close.length(); break; }
                }
                open = end < 0 && close.length() > 1 ? close : null;
                i = end < 0 ? line.length() : end;
                code.append('\uE000').append(literals.size()).append('\uE000');
                literals.add(line.substring(start, i));
            }
            return code.toString();
        }

        /** Puts the literals saved by {@link #mask} back in place of their placeholders. */
        private static String unmask(String code, List<String> literals) {
            for (int k = 0; k < literals.size(); k++) {
                code = code.replace("\uE000" + k + "\uE000", literals.get(k));
            }
            return code;
        }

        /** Count how many times {@code ch} appears at the very start of {@code line}. */
        private int countLeadingChar(String line, char ch) {
            // Only the unbroken leading run is counted. "}}" counts 2, but the trimmed line "} }"
            // counts 1, so that line lowers depth by only one.
            int count = 0;
            for (char c : line.toCharArray()) {
                if (c != ch) break;
                count++;
            }
            return count;
        }

        /**
         * Count opening braces in {@code line}, a line that {@link #mask} has already cleared of
         * string literals and comments.
         */
        private int countOpenBraces(String line) {
            int open = 0;

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '{') {
                    open++;
                } else if (c == '}') {
                    open--;
                }
            }
            // A net surplus of '}' on a line returns 0, so depth only drops through leading
            // braces. For example, "a { } }" nets -1 and counts 0.
            return Math.max(0, open);
        }
    }
}
