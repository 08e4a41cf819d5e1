/*
 * Drives apac's command-line jobs end to end through Main.run, collecting exit code, standard
 * output and standard error into a Result. One RegistryServer runs on localhost for the whole
 * class and serves the zips that storePackage writes straight into its store folder. The JVM trust
 * store is pointed at the certificate file it writes so that HTTPS calls reach it. Before each
 * test, SystemGlobals' cached path is overwritten by reflection and a fresh apac.yaml names the
 * registry port and publish key, so every test starts with empty globals. Tests expect exit code 0
 * on success, 1 for usage and resolution errors and 2 for rejected zips or failed doc generation.
 */
package com.jalsalix.apac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.apac.resolve.Incompatibility;
import com.jalsalix.apac.resolve.Term;
import com.jalsalix.apacregistry.RegistryServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs apac's jobs through {@link Main#run} against the registry stand-in on localhost. The
 * system-globals folder (packages, lockfile, apac.yaml) is a fresh temporary folder per test, and
 * the tests use it through {@code -g}. The working directory, where {@code -p} and {@code -ag}
 * write, is the scratch folder the build runs these tests in.
 */
class ApacTest {

    /**
     * The registry's package folder, shared by every test because the registry lives for the whole
     * class.
     */
    private static Path store;
    private static RegistryServer registry;
    /**
     * Absolute working directory, resolved once; startRegistry insists it is named apac-cwd before
     * wiping it.
     */
    private static final Path CWD = Path.of("").toAbsolutePath();

    /**
     * JUnit injects a new folder for each test, and pointGlobals makes it the globals folder.
     */
    @TempDir
    Path globals;

    @BeforeAll
    static void startRegistry(@TempDir Path dir) throws Exception {
        store = dir.resolve("store");
        Path trust = dir.resolve("trust.p12");
        // Port 0 lets the system choose a free port, read back later through registry.port();
        // "k123" is the publish key that pointGlobals repeats in apac.yaml.
        registry = RegistryServer.start(store, 0, "k123", trust);
        // Both properties must be set before the first HTTPS connection so the default SSL setup
        // trusts the registry's certificate.
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", RegistryServer.STORE_PASSWORD);
        // util 2.0.0 is the latest, but app's range stops below 2.0.0, so installing app must pick
        // util 1.0.0.
        storePackage("util", "1.0.0", "{}");
        storePackage("util", "2.0.0", "{}");
        storePackage("app", "1.0.0", "\n  util: \">=1.0.0 <2.0.0\"");
        // c@1.0.0 needs d, which is never published; c@0.9.0 needs nothing.
        storePackage("c", "1.0.0", "\n  d: \"1.*\"");
        storePackage("c", "0.9.0", "{}");
        // Clear what an earlier run left in the scratch working directory.
        assertEquals("apac-cwd", CWD.getFileName().toString(), "runs in the build's apac-test execution");
        // Removes zips and generated trees from an earlier run, since arcgen and packaging write
        // into this same folder.
        try (Stream<Path> old = Files.list(CWD)) {
            for (Path p : old.toList()) Installer.deleteRecursive(p);
        }
    }

    @AfterAll
    static void stopRegistry() {
        registry.stop();
    }

    /** Points SystemGlobals (and so apac.yaml) at this test's temporary folder. */
    @BeforeEach
    void pointGlobals() throws Exception {
        // CACHED_PATH is static, so without this reset every test would keep using the first
        // test's folder; the value keeps a trailing slash.
        Field cached = SystemGlobals.class.getDeclaredField("CACHED_PATH");
        cached.setAccessible(true);
        cached.set(null, globals + "/");
        // Rewritten each time because the globals folder is new for every test.
        Files.writeString(globals.resolve("apac.yaml"), "registry: \"https://localhost:"
                + registry.port() + "\"\npublish:\n  key: \"k123\"\n");
    }

    @Test
    void help() {
        Result r = apac("-h");
        assertEquals(0, r.code);
        assertTrue(r.out.startsWith("usage: apac [options]"), r.out);
    }

    @Test
    void version() {
        Result r = apac("-v");
        assertEquals(0, r.code);
        assertEquals("apac (dev)", r.out.strip());
    }

    @Test
    void installFromRegistryWithDependency() throws IOException {
        // -g installs into the globals folder; util comes in as app's dependency, at the only
        // version inside app's range.
        Result r = apac("-g", "-i", "app");
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.contains("✓ Fetched util@1.0.0") && r.out.contains("✓ Installed app@1.0.0"), r.out);
        assertTrue(Files.readString(globals.resolve("util/package.yaml")).contains("version: 1.0.0"));
        Lockfile lock = Lockfile.read(globals.resolve("aussom.lock"));
        assertEquals("1.0.0", lock.get("app").getVersion());
        assertEquals("1.0.0", lock.get("util").getVersion());
        // A second install of the same package finds it in the lockfile and only reports it.
        assertEquals("✓ app@1.0.0 already installed.", apac("-g", "-i", "app").out.strip());
    }

    @Test
    void forceInstall() throws IOException {
        // -fc marks the lockfile entry as forced and skips dependency resolution, so no util
        // folder appears.
        Result r = apac("-g", "-i", "-fc", "app");
        assertEquals(0, r.code, r.err);
        assertTrue(Lockfile.read(globals.resolve("aussom.lock")).get("app").isForced());
        assertFalse(Files.exists(globals.resolve("util")), "a forced install pulls no dependencies");
    }

    @Test
    void installLocalZip() throws IOException {
        // The zip is built in the working directory, not the registry; -f installs from that path
        // and unpacks lib/ under the package folder.
        Path zip = zip(CWD.resolve("local.zip"), "package.yaml", manifest("mypkg", "0.1.0", "{}"),
                "lib/mypkg.aus", "class Mypkg { }\n");
        Result r = apac("-g", "-i", "-f", zip.toString());
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.contains("✓ Installed mypkg@0.1.0"), r.out);
        assertTrue(Files.isRegularFile(globals.resolve("mypkg/lib/mypkg.aus")));
    }

    @Test
    void uninstall() throws IOException {
        assertEquals(0, apac("-g", "-i", "app").code);
        // Removing a package another one needs still succeeds, with a warning naming the dependent
        // and its declared range.
        Result r = apac("-g", "-u", "util");
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.contains("! app@1.0.0 declares >=1.0.0 <2.0.0"), r.out);
        assertFalse(Files.exists(globals.resolve("util")));
        assertEquals(null, Lockfile.read(globals.resolve("aussom.lock")).get("util"));
    }

    @Test
    void listVersions() {
        // Without -g the listing comes only from the registry, newest version first with the
        // latest one tagged.
        Result r = apac("-l", "util");
        assertEquals(0, r.code, r.err);
        assertEquals("VERSION  STATUS\n2.0.0    ACTIVE  (latest)\n1.0.0    ACTIVE", r.out.strip());
    }

    @Test
    void printManifest() {
        Result r = apac("-l", "app@1.0.0");
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.startsWith("app@1.0.0\n") && r.out.contains("    util: >=1.0.0 <2.0.0"), r.out);
    }

    @Test
    void lockfileListing() throws IOException {
        // Written by hand in util-then-app order; the output ends with the entries sorted by name,
        // forced ones tagged.
        Files.writeString(globals.resolve("aussom.lock"), "schema: 1\npackages:\n"
                + "- {name: util, version: 2.0.0, forced: true}\n- {name: app, version: 1.0.0}\n");
        Result r = apac("-g", "-lf");
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.endsWith("app 1.0.0\nutil 2.0.0 [forced]\n"), r.out);
    }

    @Test
    void search() {
        Result r = apac("-s", "util");
        assertEquals(0, r.code, r.err);
        // Column widths follow the longest value in each column.
        assertTrue(r.out.startsWith("NAME  LATEST  TYPE  DESCRIPTION\nutil  2.0.0   pure"), r.out);
        assertEquals("No packages match \"zzz\".", apac("-s", "zzz").out.strip());
    }

    @Test
    void publishThenInstall() throws IOException {
        Path zip = zip(CWD.resolve("pub.zip"), "package.yaml", manifest("pubpkg", "1.0.0", "{}"));
        // Publishing uses the key from apac.yaml; the package can then be installed by name from
        // the registry.
        Result r = apac("-pub", zip.toString());
        assertEquals(0, r.code, r.err);
        assertTrue(r.out.contains("✓ Published pubpkg@1.0.0"), r.out);
        assertEquals(0, apac("-g", "-i", "pubpkg").code);
        assertTrue(Files.isRegularFile(globals.resolve("pubpkg/package.yaml")));
    }

    @Test
    void arcgenSimpleThenPackage() throws IOException {
        // -sm makes a simple layout named hello; -p then packs it into hello-0.1.0.zip, including
        // the generated docs/hello.md.
        assertEquals(0, apac("-ag", "-sm", "hello").code);
        Result r = apac("-p", "hello");
        assertEquals(0, r.code, r.err);
        try (ZipFile zip = new ZipFile(CWD.resolve("hello-0.1.0.zip").toFile())) {
            for (String e : new String[] {"package.yaml", "LICENSE.txt", "README.md", "hello.aus"}) {
                assertTrue(zip.getEntry(e) != null, e);
            }
            String doc = new String(zip.getInputStream(zip.getEntry("docs/hello.md")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(doc.contains("Hello"), doc);
        }
    }

    @Test
    void arcgenMavenLayout() throws IOException {
        // With a group and a name, arcgen writes a Maven layout; hello_world becomes the class
        // name HelloWorld.
        Result r = apac("-ag", "com.example", "hello_world");
        assertEquals(0, r.code, r.err);
        String java = Files.readString(CWD.resolve("src/main/java/com/example/HelloWorld.java"));
        assertTrue(java.startsWith("package com.example;") && java.contains("public class HelloWorld"), java);
        assertTrue(Files.readString(CWD.resolve("package.yaml")).contains("type: jvm"));
        assertTrue(Files.readString(CWD.resolve("pom.xml")).contains("<groupId>com.example</groupId>"));
        for (String f : new String[] {"src/main/aus/hello_world/hello_world.aus", "hello_world-test.aus",
                "src/test/java/Tests.java", "LICENSE.txt"}) {
            // Every file copied from the archetype templates must have all of its ${...}
            // placeholders filled in.
            assertFalse(Files.readString(CWD.resolve(f)).contains("${"), f);
        }
    }

    @Test
    void badArguments() {
        // Each bad call returns 1 and prints the error followed by the usage text; the last call,
        // -ag with a single argument, checks only the code.
        assertUsageError(apac(), "apac: expected one action flag");
        assertUsageError(apac("-i", "-u", "x"), "apac: action flags are mutually exclusive");
        assertUsageError(apac("--bogus"), "apac: Unrecognized option: --bogus");
        assertUsageError(apac("-u", "-f", "x"), "apac: -f / --file is valid only with -i / --install");
        Result r = apac("-l", "util@");
        assertEquals(1, r.code);
        assertTrue(r.err.startsWith("apac: -l argument must be <name> or <name>@<version>"), r.err);
        assertEquals(1, apac("-ag", "hello").code);
    }

    @Test
    void unsafeZipEntries() throws IOException {
        Path traversal = zip(CWD.resolve("evil.zip"),
                "package.yaml", manifest("evil", "1.0.0", "{}"), "../escape.txt", "x");
        // An entry path climbing out of the target folder makes the install stop with code 2.
        Result r = apac("-g", "-i", "-f", traversal.toString());
        assertEquals(2, r.code);
        assertTrue(r.err.startsWith("apac: zip_unsafe_entry: zip entry escapes"), r.err);

        // Mark the second entry as a symbolic link (POSIX type 0120000 in its external attributes).
        Path link = zip(CWD.resolve("link.zip"),
                "package.yaml", manifest("linked", "1.0.0", "{}"), "link", "/etc/passwd");
        // The archive is patched in memory after writing, because ZipOutputStream offers no way to
        // set Unix mode bits.
        byte[] bytes = Files.readAllBytes(link);
        int cen = -1;
        // Looks for the central-directory header signature PK\1\2 and stops at the second one,
        // which belongs to "link" because entries are written in order.
        for (int found = 0, i = 0; found < 2; i++) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 1 && bytes[i + 3] == 2) {
                cen = i;
                found++;
            }
        }
        // Offsets 40 and 41 of a central header are the high two bytes of the four-byte external
        // attributes at offset 38, stored little-endian, so the Unix mode becomes 0xA1FF, that is
        // octal 0120777.
        bytes[cen + 40] = (byte) 0xFF;
        bytes[cen + 41] = (byte) 0xA1;
        Files.write(link, bytes);
        r = apac("-g", "-i", "-f", link.toString());
        assertEquals(2, r.code);
        assertEquals("apac: zip_unsafe_entry: zip entry is a symbolic link: link", r.err.strip());
    }

    @Test
    void installErrors() {
        // Uninstalling a name missing from the globals is a plain error with code 1.
        Result r = apac("-g", "-u", "nothing");
        assertEquals(1, r.code);
        assertEquals("apac: package 'nothing' is not installed", r.err.strip());

        // Caret ranges are refused with code 1 before any resolution starts.
        r = apac("-g", "-i", "app@^1.0.0");
        assertEquals(1, r.code);
        assertTrue(r.err.startsWith("apac: the ^ operator is not supported"), r.err);

        // No published app version is at least 3.0.0, so the solver reports a NO_VERSIONS
        // incompatibility.
        r = apac("-g", "-i", "app@>=3.0.0");
        assertEquals(1, r.code);
        assertTrue(r.err.contains("Incompatibility[app >=3.0.0] (NO_VERSIONS)"), r.err);
    }

    @Test
    void solverDecidesOnlyNeededPackages() throws IOException {
        Result r = apac("-g", "-i", "c");
        assertEquals(0, r.code, r.err);
        Lockfile lock = Lockfile.read(globals.resolve("aussom.lock"));
        assertEquals("0.9.0", lock.get("c").getVersion());
        assertEquals(1, lock.size());
    }

    @Test
    void repackaging() throws IOException {
        // The first pack succeeds; the second fails doc generation on the unclosed class in b.aus,
        // and the zip from the first run must be left byte for byte.
        Path src = Files.createDirectories(CWD.resolve("again"));
        Files.writeString(src.resolve("package.yaml"), manifest("again", "1.0.0", "{}"));
        Files.writeString(src.resolve("LICENSE.txt"), "MIT\n");
        Files.writeString(src.resolve("a.aus"), "class A { }\n");
        assertEquals(0, apac("-p", "again").code);
        byte[] earlier = Files.readAllBytes(CWD.resolve("again-1.0.0.zip"));
        Files.writeString(src.resolve("b.aus"), "class B {\n");
        Result r = apac("-p", "again");
        assertEquals(2, r.code);
        assertTrue(r.err.startsWith("apac: doc_generation_failed"), r.err);
        assertArrayEquals(earlier, Files.readAllBytes(CWD.resolve("again-1.0.0.zip")), "earlier zip kept");

        // Output into the source folder: the second run does not pack the first run's zip.
        Files.delete(src.resolve("b.aus"));
        // The first call puts again-1.0.0.zip inside the source folder, and the second call's zip
        // must not contain it.
        Packager.packageInto(src, src);
        try (ZipFile zip = new ZipFile(Packager.packageInto(src, src).toFile())) {
            assertEquals(null, zip.getEntry("again-1.0.0.zip"));
        }
    }

    @Test
    void disjointTermsNeverHold() {
        // a1 and a2 name the same package with disjoint ranges; the printed form merges them into
        // "a {}", and the pair alone is not a failure.
        Term a1 = new Term("a", VersionRange.parse("1.*"), true);
        Term a2 = new Term("a", VersionRange.parse("2.*"), true);
        Term b1 = new Term("b", VersionRange.parse("1.*"), true);
        assertEquals("Incompatibility[a {}, b >=1.0.0 <2.0.0] (CONFLICT)",
                new Incompatibility(List.of(a1, a2, b1), Incompatibility.Cause.CONFLICT).toString());
        assertFalse(new Incompatibility(List.of(a1, a2), Incompatibility.Cause.CONFLICT).isFailure());
    }

    // ---- Helpers ----

    private record Result(int code, String out, String err) { }

    /**
     * Every call gets -ntui put in front of its arguments; both streams flush automatically and
     * use UTF-8 so marks such as ✓ are read back unchanged.
     */
    private static Result apac(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String[] all = Stream.concat(Stream.of("-ntui"), Stream.of(args)).toArray(String[]::new);
        int code = Main.run(all, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /**
     * A usage error is code 1 with the message first and the usage text somewhere after it.
     */
    private static void assertUsageError(Result r, String message) {
        assertEquals(1, r.code);
        assertTrue(r.err.startsWith(message) && r.err.contains("usage: apac [options]"), r.err);
    }

    /**
     * deps is either "{}" or an indented YAML map that starts with a newline, as storePackage
     * passes it.
     */
    private static String manifest(String name, String version, String deps) {
        return "name: " + name + "\nversion: " + version + "\ndescription: \"Test package " + name
                + "\"\nlicense: MIT\nauthor: Tester\nauthorEmail: t@example.com\ntype: pure\ndependencies: "
                + deps + "\n";
    }

    /** Puts name@version into the stand-in's store folder. */
    private static void storePackage(String name, String version, String deps) throws IOException {
        // The registry reads packages from store/<name>/<version>.zip.
        Files.createDirectories(store.resolve(name));
        zip(store.resolve(name).resolve(version + ".zip"),
                "package.yaml", manifest(name, version, deps));
    }

    /** Writes a zip of the given entry names and texts, in order. */
    private static Path zip(Path target, String... nameThenText) throws IOException {
        // Names and texts alternate, so the argument count must be even; each text is stored as
        // the UTF-8 contents of the entry before it.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(target))) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameThenText[i]));
                z.write(nameThenText[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return target;
    }
}
