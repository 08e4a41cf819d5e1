/*
 * Turns raw source text into LSP semantic-token data for highlighting without using a parser.
 * tokenize walks the text once, left to right, and collects one {line, column, length, type} array
 * per token in source order. getSemanticTokens then turns that list into the relative five-integer
 * encoding, and getLegend publishes the type names whose list positions are the ids stored in each
 * token. Each call keeps its own position counters, so calls share no mutable state. Line breaks
 * are counted the same way everywhere: "\n", "\r" and "\r\n" each count as a single break.
 */
package com.jalsalix.aussomlsp.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensLegend;

/**
 * Provides semantic token data for enhanced syntax highlighting.
 *
 * A hand-written scanner walks the source text and emits tokens for
 * keywords, {@code @name} annotations, string literals, comments,
 * number literals and builtin type names. Other identifiers and
 * punctuation produce no token.
 */
public class SemanticTokensProvider {

    private static final Logger LOG = Logger.getLogger(SemanticTokensProvider.class.getName());

    // Token types - the index of each entry is the token type id in the encoded data
    private static final List<String> TOKEN_TYPES = List.of(
        "keyword",      //  0
        "string",       //  1
        "comment",      //  2
        "number",       //  3
        "type",         //  4
        "class",        //  5
        "function",     //  6
        "variable",     //  7
        "operator",     //  8
        "parameter"     //  9
    );

    /**
     * No modifiers are declared, so the modifier bitset written for every token is always 0.
     */
    private static final List<String> TOKEN_MODIFIERS = List.of();

    /** Words emitted as keyword tokens. */
    private static final Set<String> KEYWORDS = Set.of(
        "class", "enum", "extern", "include",
        "public", "protected", "private", "static",
        "if", "else", "switch", "case", "default",
        "while", "for", "break", "return",
        "try", "catch", "throw",
        "new", "instanceof",
        "null", "true", "false"
    );

    /**
     * Words emitted as type tokens; they are checked only after KEYWORDS, and the two sets share
     * no word.
     */
    private static final Set<String> BUILTIN_TYPES = Set.of(
        "bool", "int", "double", "string",
        "list", "map", "object", "callback"
    );

    /**
     * Each constant must equal the position of its name in TOKEN_TYPES, e.g. TT_TYPE = 4 matches
     * "type"; reordering either side makes the client colour tokens as the wrong kind.
     */
    private static final int TT_KEYWORD = 0;
    private static final int TT_STRING = 1;
    private static final int TT_COMMENT = 2;
    private static final int TT_NUMBER = 3;
    private static final int TT_TYPE = 4;

    /**
     * The client decodes the numeric type ids in the token data against this list, so it must be
     * the same list the TT_ constants index into.
     */
    public static SemanticTokensLegend getLegend() {
        return new SemanticTokensLegend(TOKEN_TYPES, TOKEN_MODIFIERS);
    }

    /**
     * Tokenizes the raw source text and encodes the tokens in the LSP
     * relative (delta line / delta start) format.
     */
    public SemanticTokens getSemanticTokens(String content) {
        // The scanner only moves forward, so tokens come out ordered by line and then column; the
        // relative encoding below depends on that order and would produce negative deltas
        // otherwise.
        List<int[]> tokens = tokenize(content);

        List<Integer> data = new ArrayList<>();
        int prevLine = 0;
        int prevChar = 0;

        for (int[] token : tokens) {
            int line    = token[0];
            int col     = token[1];
            int length  = token[2];
            int type    = token[3];
            int deltaLine = line - prevLine;
            // Columns are relative only when the token is on the same line as the previous one.
            // For tokens at (2,4), (2,10) and (5,3) this gives deltas (2,4), (0,6) and (3,3).
            int deltaChar = (deltaLine == 0) ? col - prevChar : col;

            data.add(deltaLine);
            data.add(deltaChar);
            data.add(length);
            data.add(type);
            // Modifier bitset, always empty because TOKEN_MODIFIERS is empty.
            data.add(0);

            prevLine = line;
            prevChar = col;
        }

        return new SemanticTokens(data);
    }

    /**
     * Scans the content into tokens of the form {line, column, length, type}.
     * Multi-line comments and strings are split into one token per line.
     */
    private List<int[]> tokenize(String content) {
        List<int[]> tokens = new ArrayList<>();
        // Columns count Java chars, which are UTF-16 code units, and this matches LSP's default
        // position encoding; a tab advances the column by one.
        int len = content.length();
        int line = 0;
        int col = 0;
        int i = 0;

        while (i < len) {
            char c = content.charAt(i);

            if (c == '\n') {
                line++;
                col = 0;
                i++;
                continue;
            }
            // A lone "\r" also counts as a line break, and "\r\n" is consumed as one break so the
            // line is not counted twice.
            if (c == '\r') {
                line++;
                col = 0;
                if (++i < len && content.charAt(i) == '\n') {
                    i++;
                }
                continue;
            }
            if (Character.isWhitespace(c)) {
                col++;
                i++;
                continue;
            }

            // doc comment: /** ... */
            if (i + 3 < len && c == '/' && content.charAt(i + 1) == '*' && content.charAt(i + 2) == '*'
                    && content.charAt(i + 3) != '*' && content.charAt(i + 3) != '/') {
                int start = i;
                int startCol = col;
                int startLine = line;
                i += 3;
                col += 3;
                while (i + 1 < len) {
                    if (content.charAt(i) == '*' && content.charAt(i + 1) == '/') {
                        i += 2;
                        col += 2;
                        break;
                    }
                    if (content.charAt(i) == '\n') {
                        int tokenLen = i - start;
                        // A comment line with no characters before its break (start == i) would
                        // give a zero-length token, so it is skipped.
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                        }
                        line++;
                        col = 0;
                        i++;
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    // Same per-line split as the "\n" case, consuming "\r\n" as one break to keep
                    // the line count in step with the main loop.
                    if (content.charAt(i) == '\r') {
                        int tokenLen = i - start;
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                        }
                        line++;
                        col = 0;
                        if (++i < len && content.charAt(i) == '\n') {
                            i++;
                        }
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    i++;
                    col++;
                }
                int tokenLen = i - start;
                if (tokenLen > 0) {
                    tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                }
                continue;
            }

            // block comment: /* ... */
            if (i + 1 < len && c == '/' && content.charAt(i + 1) == '*') {
                int start = i;
                int startCol = col;
                int startLine = line;
                i += 2;
                col += 2;
                while (i + 1 < len) {
                    if (content.charAt(i) == '*' && content.charAt(i + 1) == '/') {
                        i += 2;
                        col += 2;
                        break;
                    }
                    if (content.charAt(i) == '\n') {
                        int tokenLen = i - start;
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                        }
                        line++;
                        col = 0;
                        i++;
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    if (content.charAt(i) == '\r') {
                        int tokenLen = i - start;
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                        }
                        line++;
                        col = 0;
                        if (++i < len && content.charAt(i) == '\n') {
                            i++;
                        }
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    i++;
                    col++;
                }
                int tokenLen = i - start;
                if (tokenLen > 0) {
                    tokens.add(new int[]{startLine, startCol, tokenLen, TT_COMMENT});
                }
                continue;
            }

            // line comment: // ...
            if (i + 1 < len && c == '/' && content.charAt(i + 1) == '/') {
                // The comment runs up to the line break but does not consume it, so the main loop
                // still counts that line.
                int startCol = col;
                int start = i;
                while (i < len && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
                    i++;
                    col++;
                }
                tokens.add(new int[]{line, startCol, i - start, TT_COMMENT});
                continue;
            }

            // triple-quoted string: """ ... """
            if (i + 2 < len && c == '"' && content.charAt(i + 1) == '"' && content.charAt(i + 2) == '"') {
                // This branch must come before the single '"' branch. Otherwise '"""' would be
                // read as the empty string '""' followed by a new string. Backslashes have no
                // special meaning here, and the first '"""' closes the string.
                int start = i;
                int startCol = col;
                int startLine = line;
                i += 3;
                col += 3;
                while (i + 2 < len) {
                    if (content.charAt(i) == '"' && content.charAt(i + 1) == '"' && content.charAt(i + 2) == '"') {
                        i += 3;
                        col += 3;
                        break;
                    }
                    // Like the comments, a triple-quoted string spanning several lines is split
                    // into one string token per line, and empty line segments are skipped.
                    if (content.charAt(i) == '\n') {
                        int tokenLen = i - start;
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_STRING});
                        }
                        line++;
                        col = 0;
                        i++;
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    if (content.charAt(i) == '\r') {
                        int tokenLen = i - start;
                        if (tokenLen > 0) {
                            tokens.add(new int[]{startLine, startCol, tokenLen, TT_STRING});
                        }
                        line++;
                        col = 0;
                        if (++i < len && content.charAt(i) == '\n') {
                            i++;
                        }
                        start = i;
                        startCol = 0;
                        startLine = line;
                        continue;
                    }
                    i++;
                    col++;
                }
                int tokenLen = i - start;
                if (tokenLen > 0) {
                    tokens.add(new int[]{startLine, startCol, tokenLen, TT_STRING});
                }
                continue;
            }

            // double-quoted string, ends at the closing quote or the end of the line
            if (c == '"') {
                // The string ends at the closing quote or at a line break, whichever comes first,
                // so an unclosed string is highlighted only to the end of its line.
                int startCol = col;
                int start = i;
                i++;
                col++;
                while (i < len && content.charAt(i) != '"') {
                    if (content.charAt(i) == '\\' && i + 1 < len) {
                        // An escape is skipped as a unit so that an escaped quote does not end the
                        // string. For the source text "a\"b" the token length is 6.
                        int adv = escapeAdvance(content, i);
                        i += adv;
                        col += adv;
                        continue;
                    }
                    if (content.charAt(i) == '\n' || content.charAt(i) == '\r') {
                        break;
                    }
                    i++;
                    col++;
                }
                // The closing quote is part of the token only when it is there, so an unclosed
                // string does not take the line break.
                if (i < len && content.charAt(i) == '"') {
                    i++;
                    col++;
                }
                tokens.add(new int[]{line, startCol, i - start, TT_STRING});
                continue;
            }

            // single-quoted string, ends at the closing quote or the end of the line
            if (c == '\'') {
                // Same rules as the double-quoted branch, with the single quote as the delimiter.
                int startCol = col;
                int start = i;
                i++;
                col++;
                while (i < len && content.charAt(i) != '\'') {
                    if (content.charAt(i) == '\\' && i + 1 < len) {
                        int adv = escapeAdvance(content, i);
                        i += adv;
                        col += adv;
                        continue;
                    }
                    if (content.charAt(i) == '\n' || content.charAt(i) == '\r') {
                        break;
                    }
                    i++;
                    col++;
                }
                if (i < len && content.charAt(i) == '\'') {
                    i++;
                    col++;
                }
                tokens.add(new int[]{line, startCol, i - start, TT_STRING});
                continue;
            }

            // number: digits, optional fraction, optional exponent
            if (Character.isDigit(c)) {
                // Only a leading digit starts a number, so "x1" is scanned as an identifier.
                // Example: "1.5e-3" takes digits "1", fraction ".5" and exponent "e-3", giving a
                // length of 6.
                int startCol = col;
                int start = i;
                while (i < len && Character.isDigit(content.charAt(i))) {
                    i++;
                    col++;
                }
                // A fraction needs a digit after the dot. In "1.foo" only "1" is the number, and
                // the dot is then skipped as punctuation.
                if (i < len && content.charAt(i) == '.' && i + 1 < len && Character.isDigit(content.charAt(i + 1))) {
                    i++;
                    col++;
                    while (i < len && Character.isDigit(content.charAt(i))) {
                        i++;
                        col++;
                    }
                }
                if (i < len && (content.charAt(i) == 'e' || content.charAt(i) == 'E')) {
                    // peek looks ahead past an optional sign. The exponent is consumed only if a
                    // digit follows, so in "2e" the 'e' is left to start an identifier.
                    int peek = i + 1;
                    if (peek < len && (content.charAt(peek) == '+' || content.charAt(peek) == '-')) {
                        peek++;
                    }
                    if (peek < len && Character.isDigit(content.charAt(peek))) {
                        int delta = peek - i;
                        i += delta;
                        col += delta;
                        while (i < len && Character.isDigit(content.charAt(i))) {
                            i++;
                            col++;
                        }
                    }
                }
                tokens.add(new int[]{line, startCol, i - start, TT_NUMBER});
                continue;
            }

            // Character.isLetter also accepts non-ASCII letters. Every other character (operators,
            // brackets, punctuation) is skipped one at a time and produces no token.
            if (!Character.isLetter(c) && c != '_') {
                // @name is highlighted as a keyword
                if (c == '@' && i + 1 < len
                        && (Character.isLetter(content.charAt(i + 1)) || content.charAt(i + 1) == '_')) {
                    // The token length includes the '@', so "@name" is highlighted as one keyword
                    // token of length 5.
                    int startCol = col;
                    int start = i;
                    i++;
                    col++;
                    while (i < len && (Character.isLetterOrDigit(content.charAt(i)) || content.charAt(i) == '_')) {
                        i++;
                        col++;
                    }
                    tokens.add(new int[]{line, startCol, i - start, TT_KEYWORD});
                    continue;
                }
                // Punctuation and operators advance one column and produce no token, although the
                // legend lists an "operator" type.
                i++;
                col++;
                continue;
            }

            // identifier: only keywords and builtin types produce tokens
            int startCol = col;
            // The whole identifier is read before the lookup, so "classy" is not a keyword. A word
            // found in neither set is skipped, because i has already moved past it.
            int start = i;
            while (i < len && (Character.isLetterOrDigit(content.charAt(i)) || content.charAt(i) == '_')) {
                i++;
                col++;
            }
            String word = content.substring(start, i);
            if (KEYWORDS.contains(word)) {
                tokens.add(new int[]{line, startCol, word.length(), TT_KEYWORD});
                continue;
            }
            if (BUILTIN_TYPES.contains(word)) {
                tokens.add(new int[]{line, startCol, word.length(), TT_TYPE});
            }
        }
        return tokens;
    }

    /**
     * Length of the escape sequence at {@code i}: 6 for {@code \\uXXXX}, 1 before a line break
     * (which the string's loop then ends at), otherwise 2.
     */
    private static int escapeAdvance(String content, int i) {
        // Callers check i + 1 < len before calling, so reading the character at i + 1 is always in
        // range.
        int len = content.length();
        if (content.charAt(i + 1) == '\n' || content.charAt(i + 1) == '\r') return 1;
        if (i + 5 < len && content.charAt(i + 1) == 'u' && isHex(content.charAt(i + 2)) && isHex(content.charAt(i + 3))
                && isHex(content.charAt(i + 4)) && isHex(content.charAt(i + 5))) {
            return 6;
        }
        return 2;
    }

    /**
     * Only ASCII hex digits are accepted, in either case.
     */
    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
