// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

/**
 * Colours a file: a lexer and the colour keys of each token type.
 */
public abstract class SyntaxHighlighterBase {

    public abstract Lexer getHighlightingLexer();

    public abstract TextAttributesKey[] getTokenHighlights(IElementType tokenType);

    protected static TextAttributesKey[] pack(TextAttributesKey key) {
        return key == null ? new TextAttributesKey[0] : new TextAttributesKey[]{key};
    }
}
