// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

/**
 * A holder of one value; the plugin only receives it, so nothing here keeps the value.
 */
public final class Ref<T> {

    public Ref(T value) {
    }
}
