// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;

/**
 * Takes the listeners to file changes; the host changes no files, so none is ever told of one.
 */
public final class VirtualFileManager {

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    private VirtualFileManager() {
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is dropped; IntelliJ keeps it until parentDisposable is disposed.
     */
    public void addAsyncFileListener(AsyncFileListener listener, Disposable parentDisposable) {
    }
}
