// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;

import java.util.List;

/**
 * A node of a file's syntax tree: its type, its range of the text and its child nodes.
 */
public final class ASTNode {

    private final IElementType elementType;
    private final TextRange textRange;
    private final String text;
    private final List<ASTNode> children;

    public ASTNode(IElementType elementType, TextRange textRange, String text, List<ASTNode> children) {
        this.elementType = elementType;
        this.textRange = textRange;
        this.text = text;
        this.children = children;
    }

    public IElementType getElementType() {
        return elementType;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public String getText() {
        return text;
    }

    public List<ASTNode> getChildren() {
        return children;
    }
}
