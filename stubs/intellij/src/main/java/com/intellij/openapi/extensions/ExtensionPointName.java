// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named extension point and the extensions registered on it.
 */
public final class ExtensionPointName<T> {

    private static final Map<String, List<Object>> POINTS = new ConcurrentHashMap<>();

    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    public void registerExtension(T extension) {
        extensions().add(extension);
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        return new ArrayList<>((List<T>) extensions());
    }

    /**
     * The registered extension of exactly that class, or null.
     */
    public <V extends T> V findExtension(Class<V> instanceOf) {
        for (Object extension : extensions()) {
            if (extension.getClass() == instanceOf) {
                return instanceOf.cast(extension);
            }
        }
        return null;
    }

    private List<Object> extensions() {
        return POINTS.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
    }
}
