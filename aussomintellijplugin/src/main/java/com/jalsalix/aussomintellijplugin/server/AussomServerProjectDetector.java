package com.jalsalix.aussomintellijplugin.server;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locates Aussom Server projects inside an IntelliJ project — i.e. directories
 * that contain {@code applications.yaml} (directly or via a {@code config.yaml}'s
 * {@code appDir}).
 */
public final class AussomServerProjectDetector {

    /**
     * Exactly three numeric parts; suffixes such as -SNAPSHOT or a fourth part do not match.
     */
    private static final Pattern VERSIONED_JAR = Pattern.compile(
            "aussom-server-\\d+\\.\\d+\\.\\d+\\.jar", Pattern.CASE_INSENSITIVE);

    /**
     * Checks whether {@code root} is an Aussom Server project directory and
     * returns it, or {@code null} if it isn't one.
     */
    @Nullable
    public AussomServerProject findInRoot(@NotNull Path root) {
        if (!Files.isDirectory(root)) return null;

        // PROJECT_WITH_CONFIG: root has config.yaml plus an appDir holding applications.yaml.
        Path configPath = root.resolve("config.yaml");
        // A config.yaml that is unreadable, lacks appDir, or points at a directory without
        // applications.yaml falls through to the APPS_ONLY check.
        if (Files.isRegularFile(configPath)) {
            AussomServerYamlReader.ServerConfigView cfg = AussomServerYamlReader.readServerConfig(configPath);
            if (cfg != null && cfg.appDir() != null && !cfg.appDir().isBlank()) {
                // appDir is resolved against root and normalized, so "../apps" may point outside
                // the root; an absolute appDir replaces root.
                Path appsRoot = root.resolve(cfg.appDir()).normalize();
                Path manifest = appsRoot.resolve("applications.yaml");
                if (Files.isRegularFile(manifest)) {
                    return new AussomServerProject(
                            AussomServerProject.Layout.PROJECT_WITH_CONFIG,
                            root,
                            appsRoot,
                            manifest,
                            configPath,
                            findServerJar(root),
                            cfg.environment(),
                            AussomServerYamlReader.readApplications(manifest));
                }
            }
        }

        // APPS_ONLY: root itself holds applications.yaml.
        Path manifest = root.resolve("applications.yaml");
        if (Files.isRegularFile(manifest)) {
            // In APPS_ONLY the root doubles as the apps root and there is no config or
            // environment.
            return new AussomServerProject(
                    AussomServerProject.Layout.APPS_ONLY,
                    root,
                    root,
                    manifest,
                    null,
                    findServerJar(root),
                    null,
                    AussomServerYamlReader.readApplications(manifest));
        }

        return null;
    }

    /**
     * Walks up the file's parent chain (stopping at a project content root)
     * returning the nearest Aussom Server project, or {@code null}.
     */
    @Nullable
    public AussomServerProject findForFile(@NotNull Project project, @NotNull VirtualFile file) {
        // For a file start at its parent; a directory is checked itself.
        VirtualFile dir = file.isDirectory() ? file : file.getParent();
        VirtualFile[] contentRoots = ProjectRootManager.getInstance(project).getContentRoots();
        while (dir != null) {
            Path asPath = toPath(dir);
            if (asPath != null) {
                AussomServerProject p = findInRoot(asPath);
                if (p != null) return p;
            }
            // Checked after testing dir, so a content root itself is still examined before
            // stopping. A file outside every content root walks to the filesystem root.
            if (isAtContentRootBoundary(dir, contentRoots)) {
                return null;
            }
            dir = dir.getParent();
        }
        return null;
    }

    /**
     * Checks each of the IntelliJ project's content roots for an Aussom Server
     * project.
     */
    @NotNull
    public List<AussomServerProject> findInProject(@NotNull Project project) {
        List<AussomServerProject> out = new ArrayList<>();
        // Only content roots themselves are checked, not their subdirectories.
        for (VirtualFile root : ProjectRootManager.getInstance(project).getContentRoots()) {
            Path asPath = toPath(root);
            if (asPath == null) continue;
            AussomServerProject p = findInRoot(asPath);
            if (p != null) out.add(p);
        }
        return out;
    }

    /**
     * Looks for a runnable Aussom Server jar in the project directory.
     *
     * <p>Prefers — in order —:
     * <ol>
     *   <li>{@code aussom-server.jar} (the versionless release alias)</li>
     *   <li>{@code aussom-server-jar-with-dependencies.jar} (fat build)</li>
     *   <li>Any {@code aussom-server-x.y.z.jar} versioned release artifact</li>
     * </ol>
     *
     * <p>Looks for the jar directly in {@code root} first, then under
     * {@code target/}.
     */
    @Nullable
    static Path findServerJar(@NotNull Path root) {
        Path direct = pickServerJar(root);
        if (direct != null) return direct;
        // The target directory is used only when root has none of the candidate jars.
        return pickServerJar(root.resolve("target"));
    }

    @Nullable
    private static Path pickServerJar(@NotNull Path dir) {
        if (!Files.isDirectory(dir)) return null;

        Path release = dir.resolve("aussom-server.jar");
        if (Files.isRegularFile(release)) return release;

        Path fat = dir.resolve("aussom-server-jar-with-dependencies.jar");
        if (Files.isRegularFile(fat)) return fat;

        // Any versioned aussom-server-x.y.z.jar.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "aussom-server-*.jar")) {
            for (Path candidate : stream) {
                String name = candidate.getFileName().toString();
                if (VERSIONED_JAR.matcher(name).matches()) return candidate;
            }
        } catch (IOException ignored) { }
        return null;
    }

    private static boolean isAtContentRootBoundary(@NotNull VirtualFile dir, @NotNull VirtualFile[] contentRoots) {
        for (VirtualFile root : contentRoots) {
            if (dir.equals(root)) return true;
        }
        return false;
    }

    @Nullable
    private static Path toPath(@NotNull VirtualFile file) {
        try {
            return Path.of(file.getPath());
        } catch (RuntimeException e) { // e.g. InvalidPathException.
            return null;
        }
    }

    /**
     * True iff the file name is {@code applications.yaml}, ignoring case.
     */
    public static boolean isApplicationsManifest(@Nullable String fileName) {
        return "applications.yaml".equalsIgnoreCase(fileName);
    }

    /**
     * True iff the file name is {@code config.yaml}, ignoring case.
     */
    public static boolean isServerConfig(@Nullable String fileName) {
        return "config.yaml".equalsIgnoreCase(fileName);
    }

    /**
     * True iff the file name plausibly looks like a runnable Aussom Server jar
     * — covers the versionless release alias, the fat build, and any
     * {@code aussom-server-x.y.z.jar} release artifact.
     */
    public static boolean isServerJar(@Nullable String fileName) {
        if (fileName == null) return false;
        // Lowercased with ROOT locale so matching does not depend on the user's locale; the
        // versioned pattern is already case-insensitive.
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.equals("aussom-server.jar")
                || lower.equals("aussom-server-jar-with-dependencies.jar")
                || VERSIONED_JAR.matcher(lower).matches();
    }
}
