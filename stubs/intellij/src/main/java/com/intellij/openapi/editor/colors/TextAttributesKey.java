// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor.colors;

/**
 * The name of a colour setting, such as the keyword colour.
 */
public final class TextAttributesKey {

    private final String externalName;

    public TextAttributesKey(String externalName) {
        this.externalName = externalName;
    }

    public String getExternalName() {
        return externalName;
    }

    @Override
    public String toString() {
        return externalName;
    }
}
