package com.jalsalix.aussomlsp.analysis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Enumerates and reads the bundled Aussom stdlib .aus files found on the
 * classpath under {@code com/jalsalix/aussom/stdlib/aus/**}. In jar form those
 * resources live inside the jar; when running from an exploded classpath they
 * live in a directory on disk. Both layouts are supported.
 */
final class CliStdlibResources {

    private static final Logger LOG = Logger.getLogger(CliStdlibResources.class.getName());

    /** Resource root within the classpath. */
    static final String ROOT = "com/jalsalix/aussom/stdlib/aus";

    private CliStdlibResources() {}

    /**
     * Reads every .aus file under the bundled stdlib resource root and returns
     * a map of {@code resourcePath -> contents}. The key uses the full
     * classpath-relative path (e.g.
     * {@code com/jalsalix/aussom/stdlib/aus/aussom/Convert.aus}).
     * Returns an empty map if the resource tree is absent or unreadable.
     */
    static Map<String, String> readAll() {
        Map<String, String> result = new LinkedHashMap<>();
        URL url = locate();
        if (url == null) return result;
        // Any failure returns whatever was read so far; the map may be partly filled, never null.
        try {
            String protocol = url.getProtocol();
            if ("jar".equals(protocol)) {
                readAllFromJar(url, result);
            } else if ("file".equals(protocol)) {
                readAllFromFilesystem(url, result);
            } else {
                LOG.fine("CLI stdlib at unsupported protocol: " + protocol);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to read CLI stdlib resources", e);
        }
        return result;
    }

    /**
     * Lists the .aus paths relative to the resource root without reading
     * their contents.
     */
    static Set<String> listRelativePaths() {
        Set<String> result = new LinkedHashSet<>();
        URL url = locate();
        if (url == null) return result;
        try {
            String protocol = url.getProtocol();
            if ("jar".equals(protocol)) {
                listRelativeFromJar(url, result);
            } else if ("file".equals(protocol)) {
                listRelativeFromFilesystem(url, result);
            } else {
                LOG.fine("CLI stdlib at unsupported protocol: " + protocol);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to list CLI stdlib resources", e);
        }
        return result;
    }

    private static URL locate() {
        ClassLoader cl = CliStdlibResources.class.getClassLoader();
        URL url = cl.getResource(ROOT);
        if (url == null) {
            LOG.fine("CLI stdlib resource root not found: " + ROOT);
        }
        return url;
    }

    private static void readAllFromJar(URL url, Map<String, String> out) throws IOException {
        String jarFilePath = jarFilePath(url);
        if (jarFilePath == null) return;
        try (JarFile jf = new JarFile(new File(jarFilePath))) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!isAusEntry(entry)) continue;
                try (InputStream is = jf.getInputStream(entry)) {
                    byte[] bytes = is.readAllBytes();
                    out.put(entry.getName(), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void readAllFromFilesystem(URL url, Map<String, String> out) throws Exception {
        Path root = Paths.get(url.toURI());
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // The suffix is tested before the regular-file check, so directories named *.aus are
            // dropped too.
            walk.filter(p -> p.toString().endsWith(".aus"))
                .filter(Files::isRegularFile)
                .forEach(p -> {
                    try {
                        // Keys use '/' on every OS, so the filesystem keys match jar entry names.
                        String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                        // Adding ROOT makes these keys the same full classpath path as the jar
                        // layout.
                        out.put(ROOT + "/" + rel, Files.readString(p, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // One unreadable file is logged and skipped; the rest are still read.
                        LOG.fine("Failed to read CLI stdlib file " + p + ": " + e.getMessage());
                    }
                });
        }
    }

    private static void listRelativeFromJar(URL url, Set<String> out) throws IOException {
        String jarFilePath = jarFilePath(url);
        if (jarFilePath == null) return;
        try (JarFile jf = new JarFile(new File(jarFilePath))) {
            Enumeration<JarEntry> entries = jf.entries();
            String prefix = ROOT + "/";
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!isAusEntry(entry)) continue;
                // isAusEntry has already checked the ROOT + "/" prefix, so this substring cannot
                // go out of range.
                out.add(entry.getName().substring(prefix.length()));
            }
        }
    }

    private static void listRelativeFromFilesystem(URL url, Set<String> out) throws Exception {
        Path root = Paths.get(url.toURI());
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> p.toString().endsWith(".aus"))
                .filter(Files::isRegularFile)
                .forEach(p -> {
                    String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                    // Entries are relative to ROOT, unlike readAll(), which keys by the full path.
                    out.add(rel);
                });
        }
    }

    /**
     * Extracts the on-disk jar path from a {@code jar:file:/path/to.jar!/...} URL.
     */
    private static String jarFilePath(URL url) {
        String spec = url.getPath();
        // The first '!' is taken, so a jar path that itself contains '!' splits at the wrong
        // place.
        int bang = spec.indexOf("!");
        if (bang < 0) return null;
        // For "jar:file:/x/a%20b.jar!/com/..." getPath() gives "file:/x/a%20b.jar!/com/...", and
        // this returns the decoded "/x/a b.jar".
        return Paths.get(URI.create(spec.substring(0, bang))).toString();
    }

    private static boolean isAusEntry(JarEntry entry) {
        if (entry.isDirectory()) return false;
        String name = entry.getName();
        // The trailing '/' keeps sibling paths that merely share the ROOT prefix out of the
        // result.
        if (!name.startsWith(ROOT + "/")) return false;
        return name.endsWith(".aus");
    }
}
