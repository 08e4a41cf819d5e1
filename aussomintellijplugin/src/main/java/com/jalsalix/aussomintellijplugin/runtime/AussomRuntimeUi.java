package com.jalsalix.aussomintellijplugin.runtime;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Modal dialogs that let the user install Aussom, pick an existing install,
 * or continue with a runtime whose version is too old.
 */
public final class AussomRuntimeUi {
    public static final String INSTALL_DOCS_URL = "https://lang-docs.example/install";

    private AussomRuntimeUi() {
    }

    /**
     * Shown when no runtime of the requested kind is registered. Offers
     * Locate / Install / Cancel. Returns the picked runtime, or null if the
     * user cancelled or only wanted the install docs.
     */
    @Nullable
    public static AussomRuntime showNotFoundDialog(@Nullable Project project, AussomRuntimeKind kind) {
        String title = "Aussom Runtime Not Found";
        String message = "No " + kind.displayName() + " runtime is registered.\n"
                + "Install Aussom or point the plugin at an existing install.";

        String[] options = {"Locate Runtime…", "Install Aussom…", "Cancel"};
        // Index 0 is "Locate Runtime…", which is also the default button; choice values below
        // follow this array's order.
        int choice = Messages.showDialog(project, message, title, options, 0,
                Messages.getQuestionIcon());

        if (choice == 0) {
            return locateRuntime(project, kind);
        }
        if (choice == 1) {
            BrowserUtil.browse(INSTALL_DOCS_URL);
        }
        // Covers Cancel, closing the dialog, and the docs choice, so the caller never gets a
        // runtime without a Locate.
        return null;
    }

    @Nullable
    public static AussomRuntime locateRuntime(@Nullable Project project, AussomRuntimeKind kind) {
        FileChooserDescriptor desc = new FileChooserDescriptor(true, false, true, true, false, false)
                .withTitle("Select Aussom Executable")
                .withDescription("Pick the " + kind.displayName() + " executable to register.");
        // A null result means the chooser was dismissed; nothing is registered in that case.
        VirtualFile chosen = FileChooser.chooseFile(desc, project, null);
        if (chosen == null) return null;

        Path path = Paths.get(chosen.getPath());
        // A null version is taken to mean the file could not be run as this kind, so it is
        // rejected before anything is stored.
        String version = AussomRuntimeDiscovery.probeVersion(path, kind.versionFlag());
        if (version == null) {
            Messages.showErrorDialog(project,
                    "Could not run '" + path + "' as a " + kind.displayName() + ". Pick a different file.",
                    "Aussom Runtime");
            return null;
        }

        // A fresh random id per call means picking the same file twice registers two entries.
        // Manual picks are never autoDiscovered and start without a version override.
        AussomRuntime runtime = new AussomRuntime(
                UUID.randomUUID().toString(),
                "aussom " + version + " (" + path + ")",
                kind,
                path.toString(),
                version,
                false,
                false);
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        registry.addRuntime(runtime);
        // Only fills an empty default slot, so a user's existing default for this kind is never
        // replaced by a later pick.
        if (registry.getDefault(kind) == null) {
            registry.setDefault(kind, runtime.id());
        }
        return runtime;
    }

    /**
     * Pop an "Update Aussom" / "Use anyway" dialog when the registered
     * runtime is older than what its DAP kind requires. Returns true if the
     * user picked "use anyway" (in which case the caller should continue with
     * the runtime).
     *
     * <p>When "Use anyway" is picked, the runtime's accepted flag flips to
     * true and the updated runtime is stored in the registry.
     */
    public static boolean showVersionMismatch(@Nullable Project project, AussomRuntime runtime) {
        String title = runtime.kind().displayName() + " Version Too Old";
        String message = runtime.kind().displayName() + " at " + runtime.executablePath()
                + " is version " + runtime.version() + ".\n"
                + "DAP debugging needs " + runtime.kind().minVersion() + " or newer.";
        String[] options = {"Update Aussom…", "Use anyway"};
        int choice = Messages.showDialog(project, message, title, options, 0,
                Messages.getWarningIcon());
        // The update path returns false, so the caller stops and the runtime is left unchanged in
        // the registry.
        if (choice == 0) {
            BrowserUtil.browse(INSTALL_DOCS_URL);
            return false;
        }
        if (choice == 1) {
            // Same runtime + accepted=true → a per-runtime
            // suppression of the version check.
            AussomRuntime updated = new AussomRuntime(
                    runtime.id(), runtime.name(), runtime.kind(), runtime.executablePath(),
                    runtime.version(), runtime.autoDiscovered(), true);
            AussomRuntimeRegistry.getInstance().updateRuntime(updated);
            return true;
        }
        // Reached when the dialog is closed without choosing, treated the same as declining.
        return false;
    }
}
