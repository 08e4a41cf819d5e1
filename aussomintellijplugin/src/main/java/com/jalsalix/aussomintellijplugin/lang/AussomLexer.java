/*
 * Splits a range of characters into Aussom tokens, one token per call, through the IntelliJ lexer
 * interface. start records the buffer and the end offset and then scans the first token. Each
 * advance call scans the next token, starting where the previous one ended. The current token's
 * bounds and type are the only state; a null type marks the end of input. No state carries across
 * tokens, so getState always reports 0. Each token is classified by its first character, tested in
 * a fixed order: whitespace, comments, strings, annotations, numbers, words, punctuation,
 * operators, and then a one-character bad-character fallback.
 */
package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Hand-written lexer for the Aussom language. Produces a flat token stream consumed directly
 * by the syntax highlighter (no AST/parser needed for highlighting).
 */
public final class AussomLexer extends LexerBase {

    /**
     * Words in this set become KEYWORD tokens; the word branch tests this set before
     * LITERAL_KEYWORDS, and the two sets share no entries.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "class", "enum", "extern", "public", "protected", "private", "static",
            "if", "else", "switch", "case", "default",
            "while", "for", "break", "return",
            "try", "catch", "throw",
            "new", "instanceof", "include");

    /**
     * true, false and null become LITERAL_KEYWORD tokens instead of plain identifiers.
     */
    private static final Set<String> LITERAL_KEYWORDS = Set.of("true", "false", "null");

    private CharSequence buffer;
    private int bufferEnd;
    private int tokenStart;
    /**
     * tokenStart and tokenEnd are the half-open bounds of the current token; tokenType is null
     * once the range is used up.
     */
    private int tokenEnd;
    private IElementType tokenType;

    @Override
    public void start(@NotNull CharSequence buf, int startOffset, int endOffset, int initialState) {
        // initialState is ignored because the lexer is stateless.
        this.buffer = buf;
        this.bufferEnd = endOffset;
        this.tokenStart = startOffset;
        // tokenEnd starts at startOffset because advance begins by setting tokenStart to tokenEnd,
        // so the first token begins exactly at startOffset; an empty range gives a null type at
        // once.
        this.tokenEnd = startOffset;
        this.tokenType = null;
        // Scanning the first token here means getTokenType already reports it when start returns.
        advance();
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public IElementType getTokenType() {
        return tokenType;
    }

    @Override
    public int getTokenStart() {
        return tokenStart;
    }

    @Override
    public int getTokenEnd() {
        return tokenEnd;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
        return buffer;
    }

    @Override
    public int getBufferEnd() {
        return bufferEnd;
    }

    @Override
    public void advance() {
        // Every branch below sets tokenEnd past tokenStart, so each call moves forward by at least
        // one character and lexing always ends.
        tokenStart = tokenEnd;
        if (tokenStart >= bufferEnd) {
            tokenType = null;
            return;
        }
        final char c = buffer.charAt(tokenStart);

        // A whole run of whitespace, newlines included, becomes a single token.
        if (Character.isWhitespace(c)) {
            int i = tokenStart + 1;
            while (i < bufferEnd && Character.isWhitespace(buffer.charAt(i))) {
                i++;
            }
            tokenEnd = i;
            tokenType = TokenType.WHITE_SPACE;
            return;
        }

        // A '/' at the very end of the range cannot start a comment, so it falls through to the
        // operator branch.
        if (c == '/' && tokenStart + 1 < bufferEnd) {
            final char next = buffer.charAt(tokenStart + 1);
            if (next == '/') {
                int i = tokenStart + 2;
                // The scan stops before '\n', so the newline joins the whitespace token that
                // follows; "// x\ny" gives a comment covering "// x".
                while (i < bufferEnd && buffer.charAt(i) != '\n') {
                    i++;
                }
                tokenEnd = i;
                tokenType = AussomTokens.LINE_COMMENT;
                return;
            }
            if (next == '*') {
                final boolean doc = tokenStart + 2 < bufferEnd && buffer.charAt(tokenStart + 2) == '*';
                // Search from just after "/*" so that an empty "/**/" is closed correctly.
                int i = tokenStart + 2;
                while (i + 1 < bufferEnd) {
                    if (buffer.charAt(i) == '*' && buffer.charAt(i + 1) == '/') {
                        tokenEnd = i + 2;
                        tokenType = doc ? AussomTokens.DOC_COMMENT : AussomTokens.BLOCK_COMMENT;
                        return;
                    }
                    i++;
                }
                // An unclosed block comment takes the rest of the range.
                tokenEnd = bufferEnd;
                tokenType = doc ? AussomTokens.DOC_COMMENT : AussomTokens.BLOCK_COMMENT;
                return;
            }
        }

        if (c == '"' || c == '\'') {
            scanString(c);
            return;
        }

        // '@' counts as an annotation only when a letter or '_' follows; "@Override" becomes one
        // 9-character ANNOTATION token, while a lone '@' ends as BAD_CHARACTER, since '@' is not
        // an operator character.
        if (c == '@' && tokenStart + 1 < bufferEnd && isIdentifierStart(buffer.charAt(tokenStart + 1))) {
            int i = tokenStart + 2;
            while (i < bufferEnd && isIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            tokenEnd = i;
            tokenType = AussomTokens.ANNOTATION;
            return;
        }

        if (Character.isDigit(c)) {
            int i = tokenStart + 1;
            while (i < bufferEnd && Character.isDigit(buffer.charAt(i))) {
                i++;
            }
            // A fraction is taken only when a digit follows the dot: "1.5" is one NUMBER, "1." is
            // NUMBER "1" then DOT, and "1.2.3" is NUMBER "1.2", DOT, NUMBER "3".
            if (i < bufferEnd && buffer.charAt(i) == '.'
                    && i + 1 < bufferEnd && Character.isDigit(buffer.charAt(i + 1))) {
                i++;
                while (i < bufferEnd && Character.isDigit(buffer.charAt(i))) {
                    i++;
                }
            }
            tokenEnd = i;
            tokenType = AussomTokens.NUMBER;
            return;
        }

        // Digits were handled above, so "2abc" lexes as NUMBER "2" followed by IDENTIFIER "abc".
        if (isIdentifierStart(c)) {
            int i = tokenStart + 1;
            while (i < bufferEnd && isIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            tokenEnd = i;
            final String word = buffer.subSequence(tokenStart, i).toString();
            if (KEYWORDS.contains(word)) {
                tokenType = AussomTokens.KEYWORD;
            } else if (LITERAL_KEYWORDS.contains(word)) {
                tokenType = AussomTokens.LITERAL_KEYWORD;
            } else {
                tokenType = AussomTokens.IDENTIFIER;
            }
            return;
        }

        // These punctuation marks are always single-character tokens; a '.' reaches this point
        // only when it is not part of a number, so ".5" gives DOT then NUMBER.
        switch (c) {
            case '(':
            case ')':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.PARENS;
                return;
            case '{':
            case '}':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.BRACES;
                return;
            case '[':
            case ']':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.BRACKETS;
                return;
            case ';':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.SEMICOLON;
                return;
            case ',':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.COMMA;
                return;
            case '.':
                tokenEnd = tokenStart + 1;
                tokenType = AussomTokens.DOT;
                return;
            default:
                break;
        }

        if (isOperatorChar(c)) {
            int i = tokenStart + 1;
            while (i < bufferEnd && isOperatorChar(buffer.charAt(i))) {
                i++;
            }
            tokenEnd = i;
            tokenType = AussomTokens.OPERATOR;
            return;
        }

        // Any other character becomes a one-character BAD_CHARACTER token, so unknown input never
        // stalls the lexer.
        tokenEnd = tokenStart + 1;
        tokenType = AussomTokens.BAD_CHARACTER;
    }

    private void scanString(char quote) {
        // Triple-quoted string: """...""" or '''...'''
        if (tokenStart + 2 < bufferEnd
                && buffer.charAt(tokenStart + 1) == quote
                && buffer.charAt(tokenStart + 2) == quote) {
            // Escapes are not recognised in the triple-quoted form; only three quotes in a row
            // close it, and an unclosed one takes the rest of the range.
            int i = tokenStart + 3;
            while (i + 2 < bufferEnd) {
                if (buffer.charAt(i) == quote && buffer.charAt(i + 1) == quote && buffer.charAt(i + 2) == quote) {
                    tokenEnd = i + 3;
                    tokenType = AussomTokens.STRING;
                    return;
                }
                i++;
            }
            tokenEnd = bufferEnd;
            tokenType = AussomTokens.STRING;
            return;
        }

        int i = tokenStart + 1;
        while (i < bufferEnd) {
            final char ch = buffer.charAt(i);
            // A single-line string ends at its matching quote or before a newline; an unclosed
            // string stops before the '\n' and leaves the newline out of the token.
            if (ch == quote || ch == '\n') {
                break;
            }
            // A backslash skips the next character, whatever it is, so "a\"b" stays one string and
            // a backslash right before a newline carries the string onto the next line.
            if (ch == '\\' && i + 1 < bufferEnd) {
                i += 2;
                continue;
            }
            i++;
        }
        // The closing quote is taken into the token only when it is actually present.
        if (i < bufferEnd && buffer.charAt(i) == quote) {
            i++;
        }
        tokenEnd = i;
        tokenType = AussomTokens.STRING;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * '/' and '*' are in this set, so division and multiplication become operators whenever they
     * do not open a comment.
     */
    private static boolean isOperatorChar(char c) {
        return "+-*/%=<>!&|^~?:".indexOf(c) >= 0;
    }
}
