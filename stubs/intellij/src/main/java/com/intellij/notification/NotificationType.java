// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.notification;

/**
 * How serious a notification is.
 */
public enum NotificationType {
    /**
     * There is no INFORMATION value here, unlike the platform enum.
     */
    WARNING, ERROR
}
