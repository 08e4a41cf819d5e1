// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

/**
 * A message shown as a balloon; here printed to standard output.
 */
public final class Notification {

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;

    Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public void notify(Project project) {
        System.out.println("[" + groupId + " " + type + "] " + title + ": " + content.replace('\n', ' '));
    }
}
