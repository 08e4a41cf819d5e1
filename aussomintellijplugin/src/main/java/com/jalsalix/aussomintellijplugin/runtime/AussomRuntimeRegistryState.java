package com.jalsalix.aussomintellijplugin.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored state of {@link AussomRuntimeRegistry}: the runtimes and one default per kind. Public
 * fields and no-argument constructors so the platform can serialize it.
 */
public final class AussomRuntimeRegistryState {

    /**
     * Both lists start non-null, so a fresh or empty state serializes as empty lists rather than
     * missing values.
     */
    public List<Entry> runtimes = new ArrayList<>();
    public List<DefaultPointer> defaults = new ArrayList<>();

    /**
     * One stored runtime; the kind is kept by its id.
     */
    public static final class Entry {
        public String id;
        public String name;
        /**
         * The kind is stored as its id string so the stored form does not depend on kind classes.
         */
        public String kindId;
        public String executablePath;
        public String version;
        public boolean autoDiscovered;
        public boolean accepted;
    }

    /**
     * The default runtime of one kind.
     */
    public static final class DefaultPointer {
        public String kindId;
        public String runtimeId;

        /**
         * The no-argument constructor is needed when the platform rebuilds the state from storage.
         */
        public DefaultPointer() {
        }

        public DefaultPointer(String kindId, String runtimeId) {
            this.kindId = kindId;
            this.runtimeId = runtimeId;
        }
    }
}
