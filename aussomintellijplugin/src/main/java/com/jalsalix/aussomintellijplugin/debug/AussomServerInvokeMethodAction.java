/*
 * Builds an editor action that asks a connected Aussom Server debug client to run one named
 * method. Before each run it checks for an active client and maps the file to an app by path
 * prefix. update and actionPerformed both look up the active client on each call instead of
 * caching it, so the enabled state and the run follow the live session. Warnings and failures go
 * out as balloon notifications that are posted on the UI thread.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jalsalix.aussomintellijplugin.server.AussomServerApp;
import com.jalsalix.aussomintellijplugin.server.AussomServerProject;
import com.jalsalix.aussomintellijplugin.server.AussomServerProjectService;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action on a {@code @Scheduled} method. Invokes the method on a live
 * Aussom Server session via the {@link AussomServerDAPClient}. Disabled
 * when no {@link AussomServerDAPClient} is connected to the project.
 */
public final class AussomServerInvokeMethodAction extends AnAction {

    private static final String NOTIFICATION_GROUP_ID = "Aussom Server";

    /**
     * Project, file and method are fixed when the action is built, so each method gets its own
     * action instance.
     */
    private final Project project;
    private final VirtualFile file;
    private final String methodName;

    public AussomServerInvokeMethodAction(@NotNull Project project,
                                          @NotNull VirtualFile file,
                                          @NotNull String methodName) {
        super("Trigger @Scheduled " + methodName + "()",
                "Invoke this @Scheduled method on the live Aussom Server session.",
                null);
        this.project = project;
        this.file = file;
        this.methodName = methodName;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Runs update on a background thread, so the client lookup there does not block the UI
        // thread.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        AussomServerDAPClient client = AussomServerDAPClient.findActive(project);
        e.getPresentation().setEnabled(client != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        AussomServerDAPClient client = AussomServerDAPClient.findActive(project);
        if (client == null) {
            notify(NotificationType.WARNING,
                    "Trigger @Scheduled " + methodName + "()",
                    "No Aussom Server debug session is connected. Click Debug on the\nAussom Server run configuration first, then try again.");
            return;
        }
        // The app is resolved only after a client is found, so a missing session is reported ahead
        // of an unresolvable file.
        String appName = resolveAppName();
        if (appName == null) {
            notify(NotificationType.WARNING,
                    "Trigger @Scheduled " + methodName + "()",
                    "Could not resolve which Aussom Server app owns this file.\nMake sure the file lives under an app directory listed in\napplications.yaml.");
            return;
        }
        // Only a failed completion produces a notification; on success nothing is shown.
        client.invokeMethod(appName, methodName).whenComplete((v, ex) -> {
            if (ex != null) {
                notify(NotificationType.ERROR,
                        "Trigger @Scheduled " + appName + "." + methodName + "()",
                        "Failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Matches the file's path against each registered app's {@code appsRoot
     * + appDirectory} prefix and returns the matching app's name. Returns
     * {@code null} when no project is registered for the file, when the
     * file's path can't be parsed, or when the file doesn't sit under any
     * app directory.
     */
    private @Nullable String resolveAppName() {
        AussomServerProject serverProject =
                AussomServerProjectService.getInstance(project).getProjectFor(file);
        // A file outside any registered server project yields null before any path work is done.
        if (serverProject == null) return null;
        Path filePath;
        try {
            filePath = java.nio.file.Paths.get(file.getPath());
        } catch (RuntimeException ex) {
            return null;
        }
        Path appsRoot = serverProject.appsRoot();
        for (AussomServerApp app : serverProject.apps()) {
            // Only the app directory is normalized, so a file path that still holds "." or ".."
            // segments can fail to match.
            Path appDir = appsRoot.resolve(app.appDirectory()).normalize();
            // Path.startsWith compares whole name elements. With appsRoot /srv/apps and
            // appDirectory "shop", /srv/apps/shop/a.aus matches, but /srv/apps/shopping/a.aus does
            // not. The first matching app in list order wins.
            if (filePath.startsWith(appDir)) {
                return app.name();
            }
        }
        return null;
    }

    private void notify(@NotNull NotificationType type,
                        @NotNull String title,
                        @NotNull String content) {
        // The completion callback in actionPerformed may run off the UI thread, so the
        // notification is posted through invokeLater.
        ApplicationManager.getApplication().invokeLater(() -> {
            NotificationGroup group =
                    NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID);
            // If no group is registered under this id, the message is dropped without any error.
            if (group != null) {
                group.createNotification(title, content, type).notify(project);
            }
        });
    }
}
