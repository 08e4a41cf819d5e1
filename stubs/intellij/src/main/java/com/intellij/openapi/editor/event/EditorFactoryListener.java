// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.editor.event;

/**
 * Told about each editor the factory makes.
 */
public interface EditorFactoryListener {
    default void editorCreated(EditorFactoryEvent event) {
    }
}
