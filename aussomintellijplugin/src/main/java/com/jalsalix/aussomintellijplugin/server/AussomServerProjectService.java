/*
 * Caches the list of Aussom server projects found in an IDE project and clears that cache when
 * files that matter to detection change on disk. Callers read through getProjects, which returns
 * the cached list or runs detection under a read action and stores the result. getProject and
 * getProjectFor both pick from that list. A VFS listener registered in the constructor, with this
 * service as its parent disposable, clears the cache after matching changes, so the next read
 * recomputes. After dispose, refresh returns an empty list without running detection or caching
 * anything.
 */
package com.jalsalix.aussomintellijplugin.server;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project-scoped cache of detected {@link AussomServerProject}s. Owns a single
 * {@link AsyncFileListener} that invalidates the cache when server-relevant
 * files change on disk.
 */
@Service(Service.Level.PROJECT)
public final class AussomServerProjectService implements Disposable {

    private final Project project;
    private final AussomServerProjectDetector detector = new AussomServerProjectDetector();
    /**
     * Null means not yet computed or invalidated. An empty list is a real cached result meaning
     * nothing was found, and it stays until the next invalidation.
     */
    private final AtomicReference<List<AussomServerProject>> cache = new AtomicReference<>();
    /**
     * Set by dispose so that refresh stops running detection once the service is torn down.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    public static AussomServerProjectService getInstance(@NotNull Project project) {
        return project.getService(AussomServerProjectService.class);
    }

    public AussomServerProjectService(@NotNull Project project) {
        this.project = project;
        // Passing this as the parent disposable ties the listener's lifetime to the service, so
        // the listener is removed when the service is disposed.
        VirtualFileManager.getInstance().addAsyncFileListener(new InvalidationListener(), this);
    }

    /** The first detected server project, or null. */
    @Nullable
    public AussomServerProject getProject() {
        List<AussomServerProject> all = getProjects();
        // The first project in the detector's result order wins.
        return all.isEmpty() ? null : all.get(0);
    }

    /** All detected server projects. Lazily computed; cached until the next invalidation. */
    @NotNull
    public List<AussomServerProject> getProjects() {
        List<AussomServerProject> cached = cache.get();
        // If two threads miss the cache together, each runs detection, and the later set replaces
        // the earlier list.
        if (cached != null) return cached;
        return refresh();
    }

    /** Returns the server project that contains the given file, or null. */
    @Nullable
    public AussomServerProject getProjectFor(@NotNull VirtualFile file) {
        java.nio.file.Path filePath;
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for paths the default file
            // system cannot represent; such files belong to no project.
            filePath = java.nio.file.Path.of(file.getPath());
        } catch (RuntimeException e) {
            return null;
        }
        for (AussomServerProject p : getProjects()) {
            // Path.startsWith compares whole name elements, so a root of /srv/app matches
            // /srv/app/x but not /srv/apps/x; the first matching project in list order is
            // returned.
            if (filePath.startsWith(p.projectRoot())) return p;
        }
        return null;
    }

    /** Force a fresh re-detection. Returns the new list. */
    @NotNull
    public List<AussomServerProject> refresh() {
        // After disposal the empty list is returned but not cached, so each later getProjects call
        // lands here again.
        if (disposed.get() || project.isDisposed()) return List.of();
        // Detection reads the project model, so it runs inside a read action; the Computable cast
        // selects the runReadAction overload that returns a value.
        List<AussomServerProject> fresh = ApplicationManager.getApplication().runReadAction(
                (Computable<List<AussomServerProject>>) () -> detector.findInProject(project));
        cache.set(fresh);
        return fresh;
    }

    public void invalidate() {
        // Only clears the cache; detection is deferred to the next getProjects call.
        cache.set(null);
    }

    @Override
    public void dispose() {
        disposed.set(true);
        cache.set(null);
    }

    /**
     * Listens for file events on files whose name is an applications manifest,
     * a server config or the server jar.
     */
    private final class InvalidationListener implements AsyncFileListener {

        @Override
        public @Nullable ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {
            // Scans event names before the change is applied and returns an applier only when some
            // event concerns a manifest, server config or server jar; returning null means the
            // change needs no follow-up here.
            boolean shouldInvalidate = false;
            for (VFileEvent event : events) {
                String name = nameFromEvent(event);
                if (name == null) continue;
                if (AussomServerProjectDetector.isApplicationsManifest(name)
                        || AussomServerProjectDetector.isServerConfig(name)
                        || AussomServerProjectDetector.isServerJar(name)) {
                    shouldInvalidate = true;
                    // One matching file is enough to drop the whole cache, so the scan stops
                    // early.
                    break;
                }
            }
            if (!shouldInvalidate) return null;
            return new ChangeApplier() {
                @Override
                public void afterVfsChange() {
                    // Clearing after the change means the next detection sees the new disk state.
                    invalidate();
                }
            };
        }

        private @Nullable String nameFromEvent(@NotNull VFileEvent event) {
            // A create event has no VirtualFile yet, so the new file's name comes from the child
            // name.
            if (event instanceof VFileCreateEvent ce) return ce.getChildName();
            if (event instanceof VFileDeleteEvent de) {
                VirtualFile f = de.getFile();
                return f == null ? null : f.getName();
            }
            VirtualFile f = event.getFile();
            return f == null ? null : f.getName();
        }
    }
}
