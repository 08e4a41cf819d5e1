/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * File, resource and text helpers.
 */
public class Util {
    private Util() { }

    /**
     * Text of a classpath resource.
     * @param absPath Absolute resource path, e.g. "/com/aussom/stdlib/aus/lang.aus".
     * @return The text, or null when there is no such resource.
     */
    public static String loadResource(String absPath) {
        try (InputStream is = Util.class.getResourceAsStream(absPath)) {
            return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whole file as UTF-8 text. */
    public static String read(String fileName) throws IOException {
        return Files.readString(Path.of(fileName), StandardCharsets.UTF_8);
    }

    /** Writes UTF-8 text, appending or truncating. */
    public static void write(String fileName, String data, boolean append) throws IOException {
        Files.writeString(Path.of(fileName), data, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /** The Java stack trace as text. */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
