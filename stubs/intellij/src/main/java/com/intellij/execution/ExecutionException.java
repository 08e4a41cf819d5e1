// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

/**
 * A run that cannot be started.
 */
public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }
}
