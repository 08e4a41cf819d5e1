package com.jalsalix.aussomintellijplugin.runtime;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-level store of {@link AussomRuntime}s. Persists per-user
 * registry of runtimes and the per-kind default pointer; runtime *identity*
 * (kind / executable / version) is also persisted so the registry can be
 * hydrated on a fresh IDE start.
 *
 * <p>Discovery is not run from this service's lifecycle: callers decide
 * when to start it. The service only tracks whether discovery has run.
 */
@Service(Service.Level.APP)
@State(name = "AussomRuntimeRegistry", storages = @Storage("aussom-runtimes.xml"))
public final class AussomRuntimeRegistry implements PersistentStateComponent<AussomRuntimeRegistryState> {

    /** All known runtime kinds. */
    public static final List<AussomRuntimeKind> KNOWN_KINDS = List.of(
            CliRuntimeKind.INSTANCE,
            ServerRuntimeKind.INSTANCE
    );

    /**
     * Replaced wholesale by loadState, so code must read this field each time rather than caching
     * the old object.
     */
    private AussomRuntimeRegistryState state = new AussomRuntimeRegistryState();
    private final AtomicBoolean discoveryDone = new AtomicBoolean(false);

    public static AussomRuntimeRegistry getInstance() {
        return ApplicationManager.getApplication().getService(AussomRuntimeRegistry.class);
    }

    @Override
    public AussomRuntimeRegistryState getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull AussomRuntimeRegistryState newState) {
        this.state = newState;
    }

    /** Snapshot of registered runtimes as immutable records. */
    public synchronized List<AussomRuntime> getRuntimes() {
        // Entries whose kindId matches no known kind are dropped here but stay in the persisted
        // state, so they reappear if that kind returns.
        List<AussomRuntime> out = new ArrayList<>(state.runtimes.size());
        for (AussomRuntimeRegistryState.Entry e : state.runtimes) {
            AussomRuntimeKind kind = kindForId(e.kindId);
            if (kind == null) continue; // skip unknown kinds (e.g. removed runtime type)
            out.add(new AussomRuntime(e.id, e.name, kind, e.executablePath,
                    e.version, e.autoDiscovered, e.accepted));
        }
        return out;
    }

    /** Runtimes filtered to one kind. */
    public List<AussomRuntime> getRuntimesByKind(AussomRuntimeKind kind) {
        List<AussomRuntime> out = new ArrayList<>();
        // Each call rebuilds the full snapshot under the lock; the filter itself runs unlocked on
        // the copy.
        for (AussomRuntime r : getRuntimes()) {
            if (r.kind() == kind) out.add(r);
        }
        return out;
    }

    /** Get one runtime by id, or null if not registered. */
    public @Nullable AussomRuntime getById(String id) {
        if (id == null) return null;
        // Linear scan; if two entries share an id, the first one in stored order wins.
        for (AussomRuntime r : getRuntimes()) if (id.equals(r.id())) return r;
        return null;
    }

    /** Explicit-default runtime id for {@code kind}, or null. */
    public synchronized @Nullable String getDefault(AussomRuntimeKind kind) {
        for (AussomRuntimeRegistryState.DefaultPointer dp : state.defaults) {
            if (kind.id().equals(dp.kindId)) return dp.runtimeId;
        }
        return null;
    }

    /**
     * The active {@link AussomRuntime} for {@code kind} — the explicit
     * default pointer if set and registered, else {@code null}.
     */
    public @Nullable AussomRuntime getDefaultRuntime(AussomRuntimeKind kind) {
        String id = getDefault(kind);
        // A pointer to an id that is no longer registered yields null, same as no pointer at all.
        return id == null ? null : getById(id);
    }

    /** Set or clear (null) the explicit default for {@code kind}. */
    public synchronized void setDefault(AussomRuntimeKind kind, String runtimeId) {
        // At most one pointer per kind is kept: an existing one is overwritten, and a new one is
        // appended only when none matches. Passing null keeps the pointer entry but empties it.
        for (AussomRuntimeRegistryState.DefaultPointer dp : state.defaults) {
            if (kind.id().equals(dp.kindId)) {
                dp.runtimeId = runtimeId;
                return;
            }
        }
        state.defaults.add(new AussomRuntimeRegistryState.DefaultPointer(kind.id(), runtimeId));
    }

    public synchronized void clearDefault(AussomRuntimeKind kind) {
        state.defaults.removeIf(dp -> kind.id().equals(dp.kindId));
    }

    /** Add a runtime to the registry state. */
    public synchronized void addRuntime(AussomRuntime runtime) {
        AussomRuntimeRegistryState.Entry e = new AussomRuntimeRegistryState.Entry();
        e.id = runtime.id();
        e.name = runtime.name();
        e.kindId = runtime.kind().id();
        e.executablePath = runtime.executablePath();
        e.version = runtime.version();
        e.autoDiscovered = runtime.autoDiscovered();
        e.accepted = runtime.accepted();
        // No duplicate-id check is made; adding the same id twice leaves two entries, and getById
        // then returns only the first.
        state.runtimes.add(e);
    }

    /** Remove a runtime and any defaults that pointed at it. */
    public synchronized void removeRuntime(String id) {
        // Removing a runtime also drops any default pointing at it, so no kind is left defaulting
        // to a missing id.
        state.runtimes.removeIf(e -> id.equals(e.id));
        state.defaults.removeIf(dp -> id.equals(dp.runtimeId));
    }

    /** Update mutable fields (name, version, accepted, autoDiscovered) of a runtime. */
    public synchronized void updateRuntime(AussomRuntime updated) {
        for (AussomRuntimeRegistryState.Entry e : state.runtimes) {
            // Kind and executable path are never changed here; an unknown id is silently ignored.
            // A null stored id would throw here.
            if (e.id.equals(updated.id())) {
                e.name = updated.name();
                e.version = updated.version();
                e.accepted = updated.accepted();
                e.autoDiscovered = updated.autoDiscovered();
                return;
            }
        }
    }

    /** Has the once-per-IDE-session discovery already run? */
    public boolean isDiscoveryDone() {
        // Kept only in memory, so it resets to false on every IDE start while the runtimes
        // themselves persist.
        return discoveryDone.get();
    }

    public void markDiscoveryDone() {
        discoveryDone.set(true);
    }

    /** Reset the once-per-IDE-session discovery flag. */
    public void resetDiscoveryFlag() {
        discoveryDone.set(false);
    }

    private static AussomRuntimeKind kindForId(String id) {
        // Returns null for an unknown or null id, which getRuntimes treats as skip.
        for (AussomRuntimeKind k : KNOWN_KINDS) if (k.id().equals(id)) return k;
        return null;
    }
}
