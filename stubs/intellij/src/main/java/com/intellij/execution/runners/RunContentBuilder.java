// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;

/**
 * Shows a started run in the Run or Debug tool window; here its console is standard output.
 */
public final class RunContentBuilder {

    private final ExecutionResult result;
    private final ExecutionEnvironment environment;

    public RunContentBuilder(ExecutionResult result, ExecutionEnvironment environment) {
        this.result = result;
        this.environment = environment;
    }

    /**
     * Opens the tab, prints the command line and passes the process's output to the console.
     */
    public RunContentDescriptor showRunContent(RunContentDescriptor contentToReuse) {
        // contentToReuse is ignored here; IntelliJ reuses that tab.
        ProcessHandler handler = result.getProcessHandler();
        RunContentDescriptor descriptor = new RunContentDescriptor(handler, environment.getRunProfile().getName());
        RunContentManager.getInstance(environment.getProject()).showRunContent(environment.getExecutor(), descriptor);
        System.out.println("[" + environment.getExecutor().getId() + ": " + descriptor.getDisplayName() + "]");
        if (handler instanceof OSProcessHandler os) {
            System.out.println(os.getCommandLine().getCommandLineString());
        }
        handler.startNotify(System.out::println);
        return descriptor;
    }
}
