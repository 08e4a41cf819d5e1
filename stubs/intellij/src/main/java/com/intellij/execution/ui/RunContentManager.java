// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tabs of a project's Run and Debug tool windows.
 */
public final class RunContentManager {

    private final List<RunContentDescriptor> descriptors = new CopyOnWriteArrayList<>();

    public RunContentManager(Project project) {
    }

    public static RunContentManager getInstance(Project project) {
        return project.getService(RunContentManager.class);
    }

    public void showRunContent(Executor executor, RunContentDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    /**
     * The tabs shown, oldest first.
     */
    public List<RunContentDescriptor> getAllDescriptors() {
        return List.copyOf(descriptors);
    }
}
