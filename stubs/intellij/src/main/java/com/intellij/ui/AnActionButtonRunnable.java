// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui;

/**
 * What a toolbar button does.
 */
public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}
