// Stand-in for the host (IntelliJ platform), written for this project: the service lookup the
// application and a project share.
package com.intellij.openapi.components;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds services: one instance per service class, made on first request with the constructor
 * that takes the holder (a project's services take their project), else the no-argument one.
 */
public abstract class ServiceContainer {

    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    /**
     * Any class is made on request here; the platform gives null for a class neither registered
     * nor marked as a service.
     */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                Constructor<T> c;
                try {
                    c = serviceClass.getDeclaredConstructor(getClass());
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
     * The services made so far, oldest first.
     */
    protected synchronized List<Object> services() {
        return List.copyOf(services.values());
    }
}
