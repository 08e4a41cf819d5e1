// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the host's editors and tells listeners about each new one.
 */
public final class EditorFactory {

    private static final EditorFactory INSTANCE = new EditorFactory();

    private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    private EditorFactory() {
    }

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The parent is ignored; the platform drops the listener once the parent is disposed.
     */
    public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
        listeners.add(listener);
    }

    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    public Editor createEditor(Document document) {
        Editor editor = new Editor(document);
        editors.add(editor);
        for (EditorFactoryListener listener : listeners) {
            listener.editorCreated(new EditorFactoryEvent(this, editor));
        }
        return editor;
    }
}
