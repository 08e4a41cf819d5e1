// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.components;

/**
 * Base class of option beans.
 */
public class BaseState {
}
