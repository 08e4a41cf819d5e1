// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

/**
 * A tab of the Run tool window: its process and title.
 */
public final class RunContentDescriptor {

    private final ProcessHandler processHandler;
    private final String displayName;

    public RunContentDescriptor(ProcessHandler processHandler, String displayName) {
        this.processHandler = processHandler;
        this.displayName = displayName;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public String getDisplayName() {
        return displayName;
    }
}
