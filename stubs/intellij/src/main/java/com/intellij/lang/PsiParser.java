// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

/**
 * Builds a file's tree from the tokens a {@link PsiBuilder} hands out.
 */
public interface PsiParser {
    ASTNode parse(IElementType root, PsiBuilder builder);
}
