// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap;

import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered debug adapters, by id.
 */
public final class DebugAdapterManager {

    private static final DebugAdapterManager INSTANCE = new DebugAdapterManager();

    private final Map<String, DebugAdapterServerDefinition> servers = new ConcurrentHashMap<>();

    private DebugAdapterManager() {
    }

    public static DebugAdapterManager getInstance() {
        return INSTANCE;
    }

    public void addDebugAdapterServer(DebugAdapterServerDefinition definition) {
        servers.put(definition.getId(), definition);
    }

    /**
     * The adapter, or null if none is registered under the id.
     */
    public DebugAdapterServerDefinition getDebugAdapterServerById(String id) {
        return servers.get(id);
    }
}
