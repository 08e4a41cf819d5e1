// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.definitions;

import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptorFactory;

/**
 * A registered debug adapter: its id, name and the factory of its descriptors.
 */
public final class DebugAdapterServerDefinition {

    private final String id;
    private final String name;
    private final DebugAdapterDescriptorFactory factory;

    public DebugAdapterServerDefinition(String id, String name, DebugAdapterDescriptorFactory factory) {
        this.id = id;
        this.name = name;
        this.factory = factory;
        factory.setServerDefinition(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DebugAdapterDescriptorFactory getFactory() {
        return factory;
    }
}
