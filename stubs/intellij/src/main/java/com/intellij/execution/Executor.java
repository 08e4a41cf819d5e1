// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution;

/**
 * A way of running a configuration, such as Run or Debug.
 */
public abstract class Executor {

    private final String id;

    protected Executor(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
