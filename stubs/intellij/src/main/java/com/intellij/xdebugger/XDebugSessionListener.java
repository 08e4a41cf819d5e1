// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.xdebugger;

/**
 * Told about the life of a debug session.
 */
public interface XDebugSessionListener {
    default void sessionStopped() {
    }
}
