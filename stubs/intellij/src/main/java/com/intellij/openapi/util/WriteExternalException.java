// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

/**
 * Settings that cannot be written.
 */
public class WriteExternalException extends RuntimeException {
    public WriteExternalException(String message) {
        super(message);
    }
}
