// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

/**
 * The type of a token or tree node.
 */
public class IElementType {

    private final String debugName;

    public IElementType(String debugName, Language language) {
        // Language is dropped; IntelliJ keeps it and registers the type.
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
