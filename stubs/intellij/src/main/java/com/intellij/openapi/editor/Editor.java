// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

/**
 * An editor showing a document.
 */
public final class Editor {

    private final Document document;

    public Editor(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
