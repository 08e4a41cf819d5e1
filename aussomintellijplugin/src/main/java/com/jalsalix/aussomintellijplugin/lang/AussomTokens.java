/*
 * Declares the fixed set of token types the lexer emits for Aussom source, each an IElementType
 * bound to the Aussom language so the platform can tell them from other languages' tokens. In the
 * host example's output each type is shown next to the highlighting key it maps to.
 */
package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.jalsalix.aussomintellijplugin.AussomLanguage;

/**
 * Token types produced by {@link AussomLexer}; each is one shared constant, compared by reference.
 */
public final class AussomTokens {

    /**
     * KEYWORD and LITERAL_KEYWORD are separate types, yet the host example shows both with the
     * KEYWORD colour: 'class' lexes as KEYWORD and 'true' as LITERAL_KEYWORD.
     */
    public static final IElementType KEYWORD = new IElementType("KEYWORD", AussomLanguage.INSTANCE);
    public static final IElementType LITERAL_KEYWORD = new IElementType("LITERAL_KEYWORD", AussomLanguage.INSTANCE);
    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", AussomLanguage.INSTANCE);
    public static final IElementType STRING = new IElementType("STRING", AussomLanguage.INSTANCE);
    public static final IElementType NUMBER = new IElementType("NUMBER", AussomLanguage.INSTANCE);
    public static final IElementType LINE_COMMENT = new IElementType("LINE_COMMENT", AussomLanguage.INSTANCE);
    public static final IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT", AussomLanguage.INSTANCE);
    public static final IElementType DOC_COMMENT = new IElementType("DOC_COMMENT", AussomLanguage.INSTANCE);
    public static final IElementType ANNOTATION = new IElementType("ANNOTATION", AussomLanguage.INSTANCE);
    public static final IElementType OPERATOR = new IElementType("OPERATOR", AussomLanguage.INSTANCE);
    public static final IElementType PARENS = new IElementType("PARENS", AussomLanguage.INSTANCE);
    public static final IElementType BRACES = new IElementType("BRACES", AussomLanguage.INSTANCE);
    public static final IElementType BRACKETS = new IElementType("BRACKETS", AussomLanguage.INSTANCE);
    public static final IElementType SEMICOLON = new IElementType("SEMICOLON", AussomLanguage.INSTANCE);
    public static final IElementType COMMA = new IElementType("COMMA", AussomLanguage.INSTANCE);
    public static final IElementType DOT = new IElementType("DOT", AussomLanguage.INSTANCE);
    /**
     * Aliases the platform's shared type instead of making a new one, so a character the lexer
     * cannot match, such as '#', is the bad-character token the platform already knows in every
     * language.
     */
    public static final IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;

    /**
     * Private constructor, since the class only holds constants.
     */
    private AussomTokens() {
    }
}
