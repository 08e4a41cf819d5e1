// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

/**
 * A computation that gives a value.
 */
public interface Computable<T> {
    T compute();
}
