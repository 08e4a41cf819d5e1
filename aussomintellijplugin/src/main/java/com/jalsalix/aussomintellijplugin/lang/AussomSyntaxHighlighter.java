/*
 * Provides a fresh AussomLexer for editor highlighting and maps each token type it produces to a
 * one-element array of the platform's default language colour keys. Using those default keys lets
 * any colour scheme style Aussom tokens without plugin-specific settings. Token types without an
 * entry, such as identifiers and whitespace, get an empty array and keep the default text look.
 */
package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Maps Aussom token types to highlighting attribute keys.
 */
public final class AussomSyntaxHighlighter extends SyntaxHighlighterBase {

    private static final TextAttributesKey[] KEYWORD = pack(DefaultLanguageHighlighterColors.KEYWORD);
    /**
     * true, false and null use the keyword colour, so they look like keywords in the editor even
     * though the lexer gives them their own token type.
     */
    private static final TextAttributesKey[] LITERAL_KEYWORD = pack(DefaultLanguageHighlighterColors.KEYWORD);
    private static final TextAttributesKey[] STRING = pack(DefaultLanguageHighlighterColors.STRING);
    private static final TextAttributesKey[] NUMBER = pack(DefaultLanguageHighlighterColors.NUMBER);
    private static final TextAttributesKey[] LINE_COMMENT = pack(DefaultLanguageHighlighterColors.LINE_COMMENT);
    private static final TextAttributesKey[] BLOCK_COMMENT = pack(DefaultLanguageHighlighterColors.BLOCK_COMMENT);
    private static final TextAttributesKey[] DOC_COMMENT = pack(DefaultLanguageHighlighterColors.DOC_COMMENT);
    private static final TextAttributesKey[] ANNOTATION = pack(DefaultLanguageHighlighterColors.METADATA);
    private static final TextAttributesKey[] OPERATOR = pack(DefaultLanguageHighlighterColors.OPERATION_SIGN);
    private static final TextAttributesKey[] PARENS = pack(DefaultLanguageHighlighterColors.PARENTHESES);
    private static final TextAttributesKey[] BRACES = pack(DefaultLanguageHighlighterColors.BRACES);
    private static final TextAttributesKey[] BRACKETS = pack(DefaultLanguageHighlighterColors.BRACKETS);
    private static final TextAttributesKey[] SEMICOLON = pack(DefaultLanguageHighlighterColors.SEMICOLON);
    private static final TextAttributesKey[] COMMA = pack(DefaultLanguageHighlighterColors.COMMA);
    private static final TextAttributesKey[] DOT = pack(DefaultLanguageHighlighterColors.DOT);
    private static final TextAttributesKey[] BAD_CHARACTER = pack(HighlighterColors.BAD_CHARACTER);
    /**
     * A single shared empty array is returned for every type that has no mapping.
     */
    private static final TextAttributesKey[] EMPTY = new TextAttributesKey[0];

    @Override
    public @NotNull Lexer getHighlightingLexer() {
        // A new lexer is returned on every call because each instance holds the position of its
        // own scan.
        return new AussomLexer();
    }

    @Override
    public @NotNull TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        // The token types are compared by identity, and each type is matched by exactly one check,
        // so the order of these checks does not change the result.
        if (tokenType == AussomTokens.KEYWORD) return KEYWORD;
        if (tokenType == AussomTokens.LITERAL_KEYWORD) return LITERAL_KEYWORD;
        if (tokenType == AussomTokens.STRING) return STRING;
        if (tokenType == AussomTokens.NUMBER) return NUMBER;
        if (tokenType == AussomTokens.LINE_COMMENT) return LINE_COMMENT;
        if (tokenType == AussomTokens.BLOCK_COMMENT) return BLOCK_COMMENT;
        if (tokenType == AussomTokens.DOC_COMMENT) return DOC_COMMENT;
        if (tokenType == AussomTokens.ANNOTATION) return ANNOTATION;
        if (tokenType == AussomTokens.OPERATOR) return OPERATOR;
        if (tokenType == AussomTokens.PARENS) return PARENS;
        if (tokenType == AussomTokens.BRACES) return BRACES;
        if (tokenType == AussomTokens.BRACKETS) return BRACKETS;
        if (tokenType == AussomTokens.SEMICOLON) return SEMICOLON;
        if (tokenType == AussomTokens.COMMA) return COMMA;
        if (tokenType == AussomTokens.DOT) return DOT;
        if (tokenType == AussomTokens.BAD_CHARACTER) return BAD_CHARACTER;
        // IDENTIFIER, WHITE_SPACE and any unlisted type reach this point and get no attributes.
        return EMPTY;
    }
}
