// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.actionSystem;

/**
 * The thread an action's update runs on.
 */
public enum ActionUpdateThread {
    BGT, EDT
}
