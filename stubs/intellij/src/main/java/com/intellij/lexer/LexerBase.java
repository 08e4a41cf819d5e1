// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lexer;

/**
 * Base class of hand-written lexers.
 */
public abstract class LexerBase extends Lexer {
}
