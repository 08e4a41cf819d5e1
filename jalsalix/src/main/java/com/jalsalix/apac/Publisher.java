package com.jalsalix.apac;

import com.google.gson.JsonObject;
import com.jalsalix.apac.tui.Tui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Uploads a packaged zip to the registry with a publish key.
 */
public final class Publisher {

    private final RegistryClient client;
    private final Tui tui;

    public Publisher(RegistryClient client, Tui tui) {
        this.client = Objects.requireNonNull(client, "client");
        this.tui = (tui != null) ? tui : Tui.NOOP;
    }

    /**
     * Reads {@code zipPath}, parses {@code package.yaml} embedded in the zip,
     * and uploads the bytes to the registry. Streams status and success
     * messages to {@code tui}.
     *
     * @throws IOException        for local filesystem errors.
     * @throws PublishException   when the publish key is missing, the zip is not found,
     *                            or the registry rejects the upload (wraps
     *                            {@link RegistryClient.RegistryException}).
     */
    public JsonObject publish(Path zipPath, String bearerKey) throws IOException {
        // The zip path is checked before the key, so a null path gives NullPointerException even
        // when no key is set.
        Objects.requireNonNull(zipPath, "zipPath");
        if (bearerKey == null || bearerKey.isEmpty()) {
            throw new PublishException(
                    "publish_key_missing",
                    "no publish key configured; set publish.key in apac.yaml");
        }
        if (!Files.isRegularFile(zipPath)) {
            throw new PublishException("zip_not_found", "zip not found: " + zipPath);
        }
        byte[] bytes = Files.readAllBytes(zipPath);
        // The name and version come from the manifest inside the zip, not the file name, so a
        // renamed zip still publishes under its true identity.
        LocalZip zip = LocalZip.fromBytes(bytes);
        String name = zip.name();
        String version = zip.version().toString();

        tui.info("Publishing " + name + "@" + version);
        tui.startStatus("Uploading " + name);
        try {
            tui.tickStatus(20);
            JsonObject resp;
            try {
                resp = client.publishPackage(bytes, name, version, bearerKey);
            } catch (RegistryClient.RegistryException ex) {
                // Keeps the registry's own error code so callers see one code space for publish
                // failures.
                throw new PublishException(ex.code(), ex.getMessage(), ex);
            }
            tui.tickStatus(100);
            tui.success("Published " + name + "@" + version);
            return resp;
        } finally {
            // Always closes the status line, including when the upload throws.
            tui.endStatus(null);
        }
    }

    /** Publish failure with a stable code suitable for printing. */
    public static final class PublishException extends IOException {
        private final String code;
        public PublishException(String code, String message) {
            super(message);
            this.code = code;
        }
        public PublishException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
        public String code() { return code; }
    }
}
