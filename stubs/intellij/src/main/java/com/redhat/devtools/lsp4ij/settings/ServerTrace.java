// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.settings;

/**
 * How much of the protocol traffic is traced.
 */
public enum ServerTrace {
    /**
     * This stub has only off. LSP4IJ also has messages and verbose.
     */
    off
}
