// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * A change to one file.
 */
public abstract class VFileEvent {
    public abstract VirtualFile getFile();
}
