// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.notification;

/**
 * A registered kind of notification.
 */
public final class NotificationGroup {

    private final String id;

    public NotificationGroup(String id) {
        this.id = id;
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(id, title, content, type);
    }
}
