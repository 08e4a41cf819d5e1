// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners to file changes.
 */
public final class VirtualFileManager {

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    private final List<AsyncFileListener> listeners = new CopyOnWriteArrayList<>();

    private VirtualFileManager() {
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public void addAsyncFileListener(AsyncFileListener listener, Disposable parentDisposable) {
        listeners.add(listener);
    }
}
