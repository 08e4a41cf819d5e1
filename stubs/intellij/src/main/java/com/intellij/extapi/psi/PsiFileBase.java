// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

/**
 * Base class of a language's PSI file, backed by its view provider.
 */
public abstract class PsiFileBase implements PsiFile {

    private final FileViewProvider viewProvider;

    /**
     * The language is ignored; IntelliJ keeps it for getLanguage().
     */
    protected PsiFileBase(FileViewProvider viewProvider, Language language) {
        this.viewProvider = viewProvider;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return viewProvider.getVirtualFile();
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, viewProvider.getContents().length());
    }

    @Override
    public String getText() {
        return viewProvider.getContents().toString();
    }

    @Override
    public Project getProject() {
        return viewProvider.getProject();
    }
}
