// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

/**
 * Splits a text into typed tokens, one at a time.
 */
public abstract class Lexer {

    public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

    public abstract int getState();

    /**
     * The current token's type, or null past the end.
     */
    public abstract IElementType getTokenType();

    public abstract int getTokenStart();

    public abstract int getTokenEnd();

    public abstract void advance();

    public abstract CharSequence getBufferSequence();

    public abstract int getBufferEnd();
}
