// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.xdebugger;

/**
 * A running debug session.
 */
public interface XDebugSession {
    void addSessionListener(XDebugSessionListener listener);
}
