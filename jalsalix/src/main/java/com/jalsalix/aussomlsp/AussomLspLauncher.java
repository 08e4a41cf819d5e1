package com.jalsalix.aussomlsp;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Entry point for the Aussom Language Server.
 *
 * <p>Wires together the LSP4J transport layer over stdin/stdout, logs to
 * {@code ~/.aussom-lsp/server%u.log} via java.util.logging, and keeps the
 * server process alive until the client sends an {@code exit} notification.
 */
public class AussomLspLauncher {

    private static final Logger LOG = Logger.getLogger(AussomLspLauncher.class.getName());

    public static void main(String[] args) throws Exception {
        // Capture the real System.out for the LSP JSON-RPC transport, then
        // redirect System.out to System.err so stray prints cannot corrupt the
        // JSON-RPC stream.
        java.io.PrintStream lspOut = System.out;
        System.setOut(System.err);

        // Logging is configured before any LOG call so early messages reach the configured
        // handlers.
        configureLogging(args);
        LOG.info("Starting aussom-lsp standalone v1.0.8");
        LOG.fine("JVM: " + System.getProperty("java.version") + " | OS: " + System.getProperty("os.name"));

        // Uses the saved stdout, not System.out, which now points at stderr.
        AussomLspSession session = new AussomLspSession(System.in, lspOut);

        // Apply CLI overrides before session.start().
        if (hasFlag(args, "--no-module-paths")) {
            LOG.info("Module-path discovery disabled (--no-module-paths)");
            session.getServer().setSearchModulePaths(false);
        }
        if (hasFlag(args, "--base-stdlib-only")) {
            LOG.info("CLI stdlib indexing disabled (--base-stdlib-only)");
            session.getServer().setBaseStdlibOnly(true);
        }

        session.setOnExit(() -> {
            // Exit code 0 only when shutdown came before exit; otherwise 1, following the LSP
            // lifecycle.
            int code = session.getServer().isShutdownRequested() ? 0 : 1;
            LOG.info("Standalone exit, code=" + code);
            System.exit(code);
        });

        Future<Void> listening = session.start();
        LOG.info("aussom-lsp listening on stdin/stdout");

        try {
            // Blocks main until the listener ends; an error is logged and rethrown so the JVM
            // reports it.
            listening.get();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "LSP server terminated with error", e);
            throw e;
        } finally {
            LOG.info("aussom-lsp server shutting down");
        }
    }

    private static boolean hasFlag(String[] args, String flag) {
        if (args == null) return false;
        for (String a : args) if (flag.equals(a)) return true;
        return false;
    }

    private static void configureLogging(String[] args) {
        // Parse --log-level argument; unknown values fall back to INFO
        Level requestedLevel = null;
        // If the flag is repeated, the last value wins.
        for (String arg : args) {
            if (arg.startsWith("--log-level=")) {
                String levelStr = arg.substring("--log-level=".length()).toUpperCase();
                Level level;
                switch (levelStr) {
                    case "TRACE": level = Level.FINEST; break;
                    case "DEBUG": level = Level.FINE; break;
                    case "INFO": level = Level.INFO; break;
                    case "WARNING": level = Level.WARNING; break;
                    case "SEVERE": level = Level.SEVERE; break;
                    // An unrecognised level name means INFO, not an error.
                    default: level = Level.INFO; break;
                }
                requestedLevel = level;
            }
        }

        // Load logging configuration from the bundled properties file, if present
        try (InputStream is = AussomLspLauncher.class.getResourceAsStream("/logging.properties")) {
            if (is != null) {
                // Replaces the whole LogManager configuration, including any root handlers defined
                // earlier.
                java.util.logging.LogManager.getLogManager().readConfiguration(is);
            }
        } catch (Exception ignored) {
        }

        // Create the ~/.aussom-lsp log directory
        try {
            Path logDir = Paths.get(System.getProperty("user.home"), ".aussom-lsp");
            Files.createDirectories(logDir);
        } catch (Exception ignored) {
        }

        // Add file handler for logging to ~/.aussom-lsp/server%u.log.
        // Use server%u.log so each session writes to a unique file.
        Logger rootLogger = Logger.getLogger("");
        boolean hasFileHandler = false;
        // The scan stops at the first FileHandler, so handlers listed after it keep their level.
        for (Handler h : rootLogger.getHandlers()) {
            if (h instanceof FileHandler) {
                hasFileHandler = true;
                break;
            }
            // Ensure console handlers are level OFF
            h.setLevel(Level.OFF);
        }

        if (!hasFileHandler) {
            try {
                Path logDir = Paths.get(System.getProperty("user.home"), ".aussom-lsp");
                Files.createDirectories(logDir);
                // %u makes concurrent servers pick distinct files rather than contend for one
                // lock.
                FileHandler fh = new FileHandler(
                        logDir.resolve("server%u.log").toString(),
                        10 * 1024 * 1024,  // 10 MB per file
                        3,                  // keep up to 3 rotated files
                        true);              // append
                fh.setFormatter(new SimpleFormatter());
                fh.setLevel(Level.ALL);
                rootLogger.addHandler(fh);
            } catch (Exception ignored) {
                // Logging to file is optional.
            }
        }

        // Apply log level to our package if requested
        if (requestedLevel != null) {
            // Only this package's logger is changed; the file handler itself accepts every level.
            Logger lspLogger = Logger.getLogger("com.jalsalix.aussomlsp");
            lspLogger.setLevel(requestedLevel);
        }
    }
}
