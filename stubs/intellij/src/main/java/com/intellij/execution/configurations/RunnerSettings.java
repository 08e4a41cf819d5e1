// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

/**
 * Settings a program runner keeps per configuration.
 */
public interface RunnerSettings {
}
