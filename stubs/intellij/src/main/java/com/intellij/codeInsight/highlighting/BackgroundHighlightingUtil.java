// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Turns off the background highlighting of single editors.
 */
public final class BackgroundHighlightingUtil {

    private static final Set<Editor> DISABLED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private BackgroundHighlightingUtil() {
    }

    public static void disableBackgroundHighlightingForeverIn(Editor editor) {
        DISABLED.add(editor);
    }

    public static boolean isBackgroundHighlightingDisabledIn(Editor editor) {
        return DISABLED.contains(editor);
    }
}
