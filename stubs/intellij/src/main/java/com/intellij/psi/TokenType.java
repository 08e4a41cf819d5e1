// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

/**
 * Token types every language shares.
 */
public interface TokenType {
    IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", null);
    IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", null);
}
