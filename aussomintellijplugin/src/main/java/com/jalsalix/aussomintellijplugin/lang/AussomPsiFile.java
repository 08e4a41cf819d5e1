/*
 * File-level PSI element for Aussom documents that binds the file to the Aussom language and file
 * type and adds no structure beyond the flat token tree the parser builds.
 */
package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.AussomLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * Minimal PSI file for Aussom (no structural PSI).
 */
public final class AussomPsiFile extends PsiFileBase {

    public AussomPsiFile(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, AussomLanguage.INSTANCE);
    }

    @Override
    public @NotNull FileType getFileType() {
        return AussomFileType.INSTANCE;
    }

    @Override
    public String toString() {
        // Fixed label used when the file element is printed, for example in PSI tree dumps.
        return "Aussom File";
    }
}
