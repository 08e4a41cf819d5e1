// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

/**
 * The Run executor.
 */
public final class DefaultRunExecutor extends Executor {

    public static final String EXECUTOR_ID = "Run";

    private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

    private DefaultRunExecutor() {
        super(EXECUTOR_ID);
    }

    public static Executor getRunExecutorInstance() {
        return INSTANCE;
    }
}
