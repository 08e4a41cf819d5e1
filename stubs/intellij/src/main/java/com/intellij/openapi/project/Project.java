// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An open project: a base folder and its project-level services.
 */
public class Project implements Disposable {

    private final String name;
    private final Path basePath;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private volatile boolean disposed;

    public Project(String name, Path basePath) {
        this.name = name;
        this.basePath = basePath.toAbsolutePath().normalize();
    }

    public String getName() {
        return name;
    }

    public Path getBasePath() {
        return basePath;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * One instance per service class, made with a (Project) or no-argument constructor.
     */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                Constructor<T> c;
                try {
                    c = serviceClass.getDeclaredConstructor(Project.class);
                    c.setAccessible(true);
                    service = c.newInstance(this);
                } catch (NoSuchMethodException e) {
                    c = serviceClass.getDeclaredConstructor();
                    c.setAccessible(true);
                    service = c.newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Closes the project and disposes its services.
     */
    @Override
    public synchronized void dispose() {
        disposed = true;
        for (Object service : services.values()) {
            if (service instanceof Disposable d) {
                d.dispose();
            }
        }
    }
}
