// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Data keys every action may ask for.
 */
public final class CommonDataKeys {

    public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");

    private CommonDataKeys() {
    }
}
