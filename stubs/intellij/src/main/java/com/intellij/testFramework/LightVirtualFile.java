// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * A file that lives only in memory, such as the input of an expression editor.
 */
public class LightVirtualFile extends VirtualFile {

    private final String name;
    private final CharSequence content;

    public LightVirtualFile(String name, CharSequence content) {
        // Path.of can throw on a name the disk rejects; IntelliJ's in-memory file takes any name.
        super(Path.of(name));
        this.name = name;
        this.content = content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return "/" + name;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.toString().getBytes(StandardCharsets.UTF_8);
    }
}
