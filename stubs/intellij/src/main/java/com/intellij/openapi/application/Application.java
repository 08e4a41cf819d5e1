// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Computable;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * The running host: its application-level services and its UI thread (the AWT event thread).
 */
public final class Application extends ServiceContainer {

    Application() {
    }

    /**
     * Runs the task on the UI thread and waits for it.
     */
    public void invokeAndWait(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Queues the task on the UI thread.
     */
    public void invokeLater(Runnable task) {
        EventQueue.invokeLater(task);
    }

    /**
     * Runs the computation with no read lock, unlike the platform, which takes one.
     */
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }
}
