// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The program structure of a whole file.
 */
public interface PsiFile extends PsiElement {
    VirtualFile getVirtualFile();

    FileType getFileType();
}
