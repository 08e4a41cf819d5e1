// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

/**
 * Sees file changes before they are applied and may return work to do around them.
 */
public interface AsyncFileListener {

    ChangeApplier prepareChange(List<? extends VFileEvent> events);

    /**
     * Work done after a batch of changes is applied.
     */
    interface ChangeApplier {
        default void afterVfsChange() {
        }
    }
}
