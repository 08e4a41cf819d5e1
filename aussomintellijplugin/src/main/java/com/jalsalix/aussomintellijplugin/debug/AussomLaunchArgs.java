package com.jalsalix.aussomintellijplugin.debug;

/**
 * Argument bundle for the {@code <runtime> debug …} command-line invocation. The program path
 * is carried separately; this record holds only the debug-mode flags/values.
 *
 * @param suspendOnEntry suspend on the first statement
 * @param dapLogFile     optional file path for a raw-DAP log
 * @param port           optional port override
 * @param testMode       run in test mode
 */
public record AussomLaunchArgs(boolean suspendOnEntry, String dapLogFile, Integer port,
                               boolean testMode) {
}
