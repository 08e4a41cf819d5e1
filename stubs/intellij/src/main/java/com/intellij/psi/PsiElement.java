// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/**
 * A part of a file's program structure.
 */
public interface PsiElement {
    PsiFile getContainingFile();

    TextRange getTextRange();

    String getText();

    Project getProject();
}
