// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

/**
 * The type of a file's root node.
 */
public class IFileElementType extends IElementType {
    public IFileElementType(Language language) {
        super("FILE", language);
    }
}
