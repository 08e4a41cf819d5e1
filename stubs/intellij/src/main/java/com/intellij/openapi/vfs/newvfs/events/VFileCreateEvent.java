// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

/**
 * A file created in a folder.
 */
public final class VFileCreateEvent extends VFileEvent {

    private final VirtualFile parent;
    private final String childName;

    public VFileCreateEvent(VirtualFile parent, String childName) {
        this.parent = parent;
        this.childName = childName;
    }

    public String getChildName() {
        return childName;
    }

    @Override
    public VirtualFile getFile() {
        return new VirtualFile(Path.of(parent.getPath(), childName));
    }
}
