// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;

/**
 * What a started run gives: its process.
 */
public interface ExecutionResult {
    ProcessHandler getProcessHandler();
}
