// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * A file deleted.
 */
public final class VFileDeleteEvent extends VFileEvent {

    private final VirtualFile file;

    public VFileDeleteEvent(VirtualFile file) {
        this.file = file;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }
}
