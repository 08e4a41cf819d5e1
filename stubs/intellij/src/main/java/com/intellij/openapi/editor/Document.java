// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

/**
 * The text of a file as it is being edited.
 */
public final class Document {

    private String text;
    private boolean modified;

    public Document(CharSequence text) {
        this.text = text.toString();
    }

    public String getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text.toString();
        modified = true;
    }

    /**
     * Whether the text changed since it was loaded or last saved; saving clears it.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
