package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;

/**
 * Application service that owns an {@link AussomEvalFragmentEditorListener}.
 *
 * On creation it registers the listener with the EditorFactory (bound to this
 * Disposable) and feeds it every editor that is already open, so editors created
 * before the registration are handled too; new editors arrive via editorCreated.
 */
public final class AussomEvalFragmentEditorRegistrar implements Disposable {

    public AussomEvalFragmentEditorRegistrar() {
        EditorFactory factory = EditorFactory.getInstance();
        AussomEvalFragmentEditorListener listener = new AussomEvalFragmentEditorListener();
        // Passing this as the parent Disposable removes the listener when the service is disposed,
        // which is why dispose() has no body.
        factory.addEditorFactoryListener(listener, this);
        for (Editor editor : factory.getAllEditors()) {
            // Editors opened before this service existed never fire editorCreated, so each one is
            // replayed here through a synthetic event.
            listener.editorCreated(new EditorFactoryEvent(factory, editor));
        }
    }

    /** Forces instantiation of the application service. */
    public static void ensureRegistered() {
        // Requesting the service runs its constructor on first use only; later calls return the
        // same instance and register nothing new.
        ApplicationManager.getApplication().getService(AussomEvalFragmentEditorRegistrar.class);
    }

    /** The listener registration is released through this Disposable binding. */
    @Override
    public void dispose() {
    }
}
