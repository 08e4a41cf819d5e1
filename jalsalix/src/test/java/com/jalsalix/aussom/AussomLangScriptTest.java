/*
 * Runs whole Aussom programs through AussomLang.runScript, using the temp folder and console
 * capture of ScriptTestBase, then compares the captured lines and the returned exit code. One
 * program covers inheritance, an include, a static extern bound to a Java class, overloads, a
 * loop, a switch and try/catch, and must end with code 0. The other holds a syntax error and must
 * end with code 2 and a message that gives the position.
 */
package com.jalsalix.aussom;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs Aussom programs through AussomLang.runScript, as the aussom command does.
 */
class AussomLangScriptTest extends ScriptTestBase {
    /**
     * Writes the program as main.aus and returns the exit code of running it; the script receives
     * one and two as its args.
     */
    private int run(String program) throws Exception {
        String file = write("main.aus", program);
        return new AussomLang().setRunningJar(true).runScript(file, List.of("one", "two"));
    }

    @Test
    void runsProgramWithClassesIncludesAndExterns() throws Exception {
        write("shapes.aus", """
                class Shape {
                    public name = "";
                    public Shape(string name) { this.name = name; }
                    public area() { return 0; }
                    public describe() { return this.name + " " + this.area(); }
                }
                class Square : Shape {
                    public side = 0;
                    public Square(int side) { this.Shape("square"); this.side = side; }
                    public area() { return this.side * this.side; }
                }
                """);
        // Tally.total ends at 14: i=1 adds 1, i=2 adds 10, i=3 adds 3, and i=4 breaks before
        // adding, so the switch prints fourteen. md5 always yields a 16-byte digest.
        int code = run("""
                include shapes;

                static extern class hasher "com.jalsalix.aussom.stdlib.AussomCodec" {
                    public extern md5(data);
                }

                static class Tally {
                    public total = 0;
                    public add(n) { this.total += n; return this.total; }
                }

                class Main {
                    public main(args) {
                        console.log("args " + args.join(","));
                        for (s : [new Square(3), new Shape("blob")]) { console.log(s.describe()); }
                        console.log(this.area() + " " + this.area(2) + " " + this.area(2, 5));
                        for (i = 1; i <= 5; i += 1) {
                            if (i == 4) { break; } else if (i % 2 == 0) { Tally.add(10); } else { Tally.add(i); }
                        }
                        switch (Tally.total) { case 14: console.log("fourteen"); break; default: console.log("other"); }
                        try { this.check(-1); } catch (e) { console.log("caught " + e.getText()); }
                        console.log("md5 bytes " + hasher.md5("abc").size());
                    }
                    public area() { return 0; }
                    public area(w) { return w * w; }
                    public area(w, h) { return w * h; }
                    private check(n) { if (n < 0) { throw "negative: " + n; } return n; }
                }
                """);
        // Square overrides area, so describe gives square 9 (3 * 3) while the plain Shape keeps 0.
        // The three area overloads are chosen by argument count: 0, 2 * 2 = 4 and 2 * 5 = 10.
        assertEquals("args one,two\nsquare 9\nblob 0\n0 4 10\nfourteen\ncaught negative: -1\nmd5 bytes 16\n", out.toString());
        assertEquals(0, code);
    }

    @Test
    void parseErrorGivesExitCode2() throws Exception {
        // The statement x = ; lacks its right-hand side, which is what triggers the parse error.
        int code = run("class Main {\n    public main(args) {\n        x = ;\n    }\n}\n");
        assertTrue(out.toString().startsWith("line 3, col 13: Expected an expression"), out.toString());
        assertEquals(2, code);
    }
}
