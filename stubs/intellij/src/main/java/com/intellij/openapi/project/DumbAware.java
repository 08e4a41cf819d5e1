// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.project;

/**
 * Marks code that may run while indexes are being built.
 */
public interface DumbAware {
}
