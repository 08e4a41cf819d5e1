// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.process;

import java.util.function.Consumer;

/**
 * A running process as the host sees it.
 */
public abstract class ProcessHandler {

    /**
     * Starts passing the process's output, line by line, to the consumer.
     */
    public abstract void startNotify(Consumer<String> output);

    /**
     * Waits until the process ended and its output was passed on; returns its exit code.
     */
    public abstract int waitFor() throws InterruptedException;

    public abstract void destroyProcess();
}
