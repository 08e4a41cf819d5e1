// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.diagnostic;

/**
 * A named log, written through java.util.logging.
 */
public final class Logger {

    private final java.util.logging.Logger log;

    private Logger(String name) {
        log = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getName());
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warning(message);
    }
}
