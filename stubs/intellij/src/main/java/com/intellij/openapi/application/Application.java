// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The running host: its application-level services and its UI thread (the AWT event thread).
 */
public final class Application {

    private final Map<Class<?>, Object> services = new HashMap<>();

    Application() {
    }

    /**
     * One instance per service class, made with its no-argument constructor on first request.
     */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                Constructor<T> c = serviceClass.getDeclaredConstructor();
                c.setAccessible(true);
                service = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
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

    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }
}
