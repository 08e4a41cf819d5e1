// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap;

/**
 * Whether a debug session starts the program or attaches to a running one.
 */
public enum DebugMode {
    LAUNCH, ATTACH
}
