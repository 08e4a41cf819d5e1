// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * The colour keys languages share.
 */
public final class DefaultLanguageHighlighterColors {

    /**
     * Each key here is named without the DEFAULT_ prefix that the IntelliJ platform gives these
     * keys; there, this one is named DEFAULT_KEYWORD.
     */
    public static final TextAttributesKey KEYWORD = new TextAttributesKey("KEYWORD");
    public static final TextAttributesKey STRING = new TextAttributesKey("STRING");
    public static final TextAttributesKey NUMBER = new TextAttributesKey("NUMBER");
    public static final TextAttributesKey LINE_COMMENT = new TextAttributesKey("LINE_COMMENT");
    public static final TextAttributesKey BLOCK_COMMENT = new TextAttributesKey("BLOCK_COMMENT");
    public static final TextAttributesKey DOC_COMMENT = new TextAttributesKey("DOC_COMMENT");
    public static final TextAttributesKey METADATA = new TextAttributesKey("METADATA");
    public static final TextAttributesKey OPERATION_SIGN = new TextAttributesKey("OPERATION_SIGN");
    public static final TextAttributesKey PARENTHESES = new TextAttributesKey("PARENTHESES");
    public static final TextAttributesKey BRACES = new TextAttributesKey("BRACES");
    public static final TextAttributesKey BRACKETS = new TextAttributesKey("BRACKETS");
    public static final TextAttributesKey SEMICOLON = new TextAttributesKey("SEMICOLON");
    public static final TextAttributesKey COMMA = new TextAttributesKey("COMMA");
    public static final TextAttributesKey DOT = new TextAttributesKey("DOT");

    private DefaultLanguageHighlighterColors() {
    }
}
