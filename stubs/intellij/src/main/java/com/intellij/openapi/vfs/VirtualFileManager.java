// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners about file changes.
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

    /**
     * Passes a batch of changes to every listener and runs the work they return around it.
     */
    public void fileChanges(List<VFileEvent> events) {
        for (AsyncFileListener listener : listeners) {
            AsyncFileListener.ChangeApplier applier = listener.prepareChange(events);
            if (applier != null) {
                applier.beforeVfsChange();
                applier.afterVfsChange();
            }
        }
    }
}
