// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;

/**
 * A run that starts one process.
 */
public abstract class CommandLineState implements RunProfileState {

    protected CommandLineState(ExecutionEnvironment environment) {
    }

    protected abstract ProcessHandler startProcess() throws ExecutionException;

    @Override
    public ExecutionResult execute(Executor executor, ProgramRunner<?> runner) throws ExecutionException {
        ProcessHandler handler = startProcess();
        // Only the handler is returned; IntelliJ's result also carries a console.
        return () -> handler;
    }
}
