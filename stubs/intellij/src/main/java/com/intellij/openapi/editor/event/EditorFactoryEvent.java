// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

/**
 * An editor made or released by the editor factory.
 */
public final class EditorFactoryEvent {

    private final Editor editor;

    public EditorFactoryEvent(EditorFactory factory, Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
