// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * A PSI element that only wraps a tree node; it knows no file or project.
 */
public class ASTWrapperPsiElement implements PsiElement {

    private final ASTNode node;

    public ASTWrapperPsiElement(ASTNode node) {
        this.node = node;
    }

    @Override
    public PsiFile getContainingFile() {
        // Always null; IntelliJ gives the file holding the node.
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return node.getTextRange();
    }

    @Override
    public String getText() {
        return node.getText();
    }

    @Override
    public Project getProject() {
        return null;
    }
}
