// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

/**
 * The text of a file as an editor shows it; nothing in the host edits it.
 */
public final class Document {

    private final String text;

    public Document(CharSequence text) {
        this.text = text.toString();
    }

    public String getText() {
        return text;
    }
}
