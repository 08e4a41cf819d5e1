// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * Colour keys that belong to no language.
 */
public final class HighlighterColors {

    public static final TextAttributesKey BAD_CHARACTER = new TextAttributesKey("BAD_CHARACTER");

    private HighlighterColors() {
    }
}
