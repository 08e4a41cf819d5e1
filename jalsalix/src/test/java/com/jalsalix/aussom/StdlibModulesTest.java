/*
 * Runs scripts against the file, os, codec, digest, hmac, yaml, httpserver and timer modules and
 * checks their output, or the files and threads they leave behind, from Java. The run helper puts
 * the include lines before a Main class made from the given body. Work that finishes after the
 * script returns is awaited by polling the captured output or the thread list for up to 5 seconds.
 * The HTTP test reads the port from the script's output, sends a real request with java.net.http,
 * and waits for the server's non-daemon threads to end.
 */
package com.jalsalix.aussom;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The standard-library modules, each used by a script run through AussomLang.runScript with the
 * library read from the classpath as in the jar.
 */
class StdlibModulesTest extends ScriptTestBase {
    /** Runs a program whose main class body is given, after the includes. */
    private int run(String includes, String mainBody) throws Exception {
        // The includes come first and the closing brace of Main comes after the body, so the body
        // holds only members of Main.
        String file = write("main.aus", includes + "\nclass Main {\n" + mainBody + "\n}\n");
        return new AussomLang().setRunningJar(true).runScript(file, List.of());
    }

    /** Waits up to 5 seconds for the text to be printed. */
    private void awaitOutput(String text) throws InterruptedException {
        // Checks every 10 ms, at most 500 times, and stops early once the text appears. On a
        // timeout the assertion reports the whole output.
        for (int i = 0; i < 500 && !out.toString().contains(text); i++) Thread.sleep(10);
        assertTrue(out.toString().contains(text), out.toString());
    }

    @Test
    void fileStreamWritesThenReads() throws Exception {
        String path = dir.resolve("notes.txt").toString();
        // The path is filled in three times. The file ends up as héllo world, written with mode w
        // and then appended with mode a.
        assertEquals(0, run("include file;", """
                public main(args) {
                    fs = new FileStream();
                    fs.open("%s", "w").write("héllo").close();
                    fs.open("%s", "a").write(" world").close();
                    fs.open("%s");
                    console.log(fs.read(6) + "|" + fs.readBinary(3).getString() + "|" + fs.read() + "|" + fs.eof());
                    fs.close();
                }
                """.formatted(path, path, path)));
        // read(6) returns héllo, five characters that take six bytes because é needs two in UTF-8.
        // readBinary(3) then takes " wo", read() takes the rest, rld, and eof is true.
        assertEquals("héllo| wo|rld|true\n", out.toString());
    }

    @Test
    void osExecRunsAShellCommand() throws Exception {
        // The command prints one to stdout and two to stderr, then exits 3.
        assertEquals(0, run("include os;", """
                public main(args) {
                    r = os.exec("echo one; echo two >&2; exit 3");
                    console.log(r["success"] + " " + r["exitCode"] + " " + r["result"].trim().split("\\n").join(","));
                }
                """));
        // result holds both lines, so stderr is merged into it, and the exit code of 3 makes
        // success false.
        assertEquals("false 3 one,two\n", out.toString());
    }

    @Test
    void codecDigestAndHmacGiveKnownValues() throws Exception {
        String path = dir.resolve("hashes.bin").toString();
        assertEquals(0, run("include file;\ninclude codec;\ninclude digest;\ninclude hmac;", """
                public main(args) {
                    fox = "The quick brown fox jumps over the lazy dog";
                    fs = new FileStream().open("%s", "w");
                    fs.writeBinary(codec.sha256("abc"));
                    fs.writeBinary(new Digest("sha256").update("ab").update("c").digest());
                    fs.writeBinary(codec.hmacSha256(fox, "key"));
                    fs.writeBinary(new Hmac("HmacSHA256", "key").update(fox).digest());
                    fs.close();
                }
                """.formatted(path)));
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        String hmac = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8";
        // Each digest is written twice: once by the one-shot codec call and once by the streaming
        // class. update("ab") followed by update("c") hashes the same bytes as "abc", so the file
        // must hold each hex value twice in a row.
        assertEquals(sha + sha + hmac + hmac, HexFormat.of().formatHex(Files.readAllBytes(dir.resolve("hashes.bin"))));
    }

    @Test
    void yamlParseAndDumpRoundTrip() throws Exception {
        assertEquals(0, run("include yaml;", """
                public main(args) {
                    text = yaml.dump(yaml.parse("name: app\\nports: [80, 443]\\nratio: 0.5\\n"));
                    v = yaml.parse(text);
                    console.log(text + v["ports"][1] + " " + (v["ratio"] * 2));
                }
                """));
        // The flow-style list is dumped as a block list. ports[1] reads back 443, and 0.5 * 2
        // prints as 1.0, a floating value.
        assertEquals("name: app\nports:\n- 80\n- 443\nratio: 0.5\n443 1.0\n", out.toString());
    }

    @Test
    void httpServerAnswersARequestAndItsThreadsEndAfterStop() throws Exception {
        // Records the live threads before the run so the threads started by the server can be told
        // apart later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals(0, run("include httpserver;\ninclude timer;", """
                public server = null;
                public main(args) {
                    this.server = new HttpServer(0).addHandler("/hello", this.hello).start();
                    console.log("port " + this.server.getPort());
                }
                public hello(req) {
                    // Stops the server once this answer has gone out.
                    new Timer(100, this.shutdown).start();
                    return [code: 201, body: req["method"] + " " + req["query"], headers: ["X-Test": "yes"]];
                }
                public shutdown() { this.server.stop(1); }
                """));
        // The script logs the port that getPort reports, since HttpServer was given 0, and the
        // test reads that port back out of the output.
        Matcher port = Pattern.compile("port (\\d+)").matcher(out.toString());
        assertTrue(port.find(), out.toString());
        HttpResponse<String> res = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port.group(1) + "/hello?who=me")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The handler's returned map sets the status 201, a body of the method and raw query (GET
        // who=me) and the X-Test header.
        assertEquals(201, res.statusCode());
        assertEquals("GET who=me", res.body());
        assertEquals("yes", res.headers().firstValue("X-Test").orElse(null));
        // Once stopped, no thread the server started may keep the JVM alive.
        Callable<List<Thread>> left = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !t.isDaemon() && !before.contains(t)).toList();
        // The 100 ms timer calls stop(1) after the answer. This waits up to 5 seconds until no new
        // non-daemon thread is left.
        for (int i = 0; i < 500 && !left.call().isEmpty(); i++) Thread.sleep(10);
        assertEquals(List.of(), left.call());
    }

    @Test
    void timerFiresAndStartsAgainAfterStop() throws Exception {
        // start, stop and start again in one go must still produce a tick, so a stopped timer can
        // start again.
        assertEquals(0, run("include timer;", """
                public main(args) {
                    t = new Timer(50, this.tick);
                    t.start();
                    t.stop();
                    t.start();
                }
                public tick() { console.log("tick"); }
                """));
        // The script returns before the timer fires, so the tick is awaited by polling the output.
        awaitOutput("tick");
        // A restarted interval timer keeps calling back.
        assertEquals(0, run("include timer;", """
                public n = 0;
                public t = null;
                public main(args) { this.t = new Timer(20, this.tick).startInterval().restart(); }
                public tick() { this.n += 1; console.log("interval " + this.n); if (this.n == 3) { this.t.stop(); } }
                """));
        // The third tick calls stop, so the test waits for the line interval 3.
        awaitOutput("interval 3");
    }
}
