// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import javax.swing.Icon;

/**
 * Puts run icons in the gutter next to elements.
 */
public abstract class RunLineMarkerContributor {

    /**
     * The gutter icon for the element, or null for none.
     */
    public abstract Info getInfo(PsiElement element);

    /**
     * A gutter icon, its tooltip and the actions it offers.
     */
    public static class Info {
        public final Function<? super PsiElement, String> tooltipProvider;
        public final AnAction[] actions;

        /**
         * Drops the icon, which IntelliJ keeps as a field.
         */
        public Info(Icon icon, Function<? super PsiElement, String> tooltipProvider, AnAction... actions) {
            this.tooltipProvider = tooltipProvider;
            this.actions = actions;
        }
    }
}
