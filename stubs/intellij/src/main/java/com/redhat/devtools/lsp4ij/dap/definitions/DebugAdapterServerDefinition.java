// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.definitions;

import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptorFactory;

/**
 * A registered debug adapter: its id and the factory of its descriptors.
 */
public final class DebugAdapterServerDefinition {

    private final String id;
    private final DebugAdapterDescriptorFactory factory;

    public DebugAdapterServerDefinition(String id, DebugAdapterDescriptorFactory factory) {
        this.id = id;
        this.factory = factory;
        factory.setServerDefinition(this);
    }

    public String getId() {
        return id;
    }

    public DebugAdapterDescriptorFactory getFactory() {
        return factory;
    }
}
