// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

/**
 * A test on a value.
 */
public interface Condition<T> {
    boolean value(T t);
}
