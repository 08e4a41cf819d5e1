// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notification groups plugins registered, by id.
 */
public final class NotificationGroupManager {

    /**
     * Only one application-wide instance of the manager exists here.
     */
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    private NotificationGroupManager() {
    }

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    public void registerNotificationGroup(String id) {
        groups.put(id, new NotificationGroup(id));
    }

    /**
     * The group, or null if none is registered under the id.
     */
    public NotificationGroup getNotificationGroup(String id) {
        return groups.get(id);
    }
}
