// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * The place a run was asked for: the element under the caret or the selected file.
 */
public final class ConfigurationContext {

    private final PsiElement location;

    public ConfigurationContext(PsiElement location) {
        this.location = location;
    }

    public PsiElement getPsiLocation() {
        return location;
    }

    public Project getProject() {
        return location.getProject();
    }
}
