package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.codeInsight.highlighting.BackgroundHighlightingUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Turns off background highlighting for editors backed by a LightVirtualFile whose
 * name marks it as an expression code fragment (e.g. the Evaluate/Inspect inputs).
 * Regular file editors are left untouched.
 */
public final class AussomEvalFragmentEditorListener implements EditorFactoryListener {

    /** Name prefix of the expression code fragment files. */
    private static final String FRAGMENT_NAME_PREFIX = "DAPExpressionCodeFragment";

    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        // getFile returns null for a document with no backing file; the instanceof test below then
        // fails, so such editors are skipped without a null check.
        VirtualFile vFile = FileDocumentManager.getInstance().getFile(editor.getDocument());
        // Only in-memory LightVirtualFile editors whose name starts with the fragment prefix
        // qualify, so a disk file with the same name prefix keeps its highlighting.
        if (vFile instanceof LightVirtualFile && vFile.getName().startsWith(FRAGMENT_NAME_PREFIX)) {
            // The switch-off is permanent for this editor; nothing in this listener turns
            // highlighting back on.
            BackgroundHighlightingUtil.disableBackgroundHighlightingForeverIn(editor);
        }
    }
}
