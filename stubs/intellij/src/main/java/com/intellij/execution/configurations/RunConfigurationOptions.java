// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;

/**
 * Base class of a run configuration's stored options.
 */
public class RunConfigurationOptions extends BaseState {
}
