// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;

/**
 * Something that can be run: it gives the state that starts it.
 */
public interface RunProfile {
    String getName();

    RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
