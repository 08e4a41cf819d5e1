// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi;

/**
 * Something that releases what it holds when it is disposed.
 */
public interface Disposable {
    void dispose();
}
