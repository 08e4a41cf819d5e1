// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

/**
 * The Debug executor.
 */
public final class DefaultDebugExecutor extends Executor {

    public static final String EXECUTOR_ID = "Debug";

    private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

    private DefaultDebugExecutor() {
        super(EXECUTOR_ID);
    }

    public static Executor getDebugExecutorInstance() {
        return INSTANCE;
    }
}
