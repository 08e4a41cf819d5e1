// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.components;

/**
 * A service whose state the host can read and hand back.
 */
public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
