package com.jalsalix.aussom;

import com.aussom.LoggingInt;
import com.aussom.stdlib.console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes scripts to a temp folder and captures everything printed through console, one line per
 * call. The buffer is synchronized since timer and server threads print too.
 */
abstract class ScriptTestBase {
    @TempDir
    Path dir;

    final StringBuffer out = new StringBuffer();

    @BeforeEach
    void capture() {
        // err, warn, log, info and println each add a newline; print adds none; trc and dbg are
        // dropped.
        console.get().register(new LoggingInt() {
            @Override public void err(String t) { out.append(t).append('\n'); }
            @Override public void warn(String t) { err(t); }
            @Override public void log(String t) { err(t); }
            @Override public void trc(String t) { }
            @Override public void dbg(String t) { }
            @Override public void info(String t) { err(t); }
            @Override public void print(String t) { out.append(t); }
            @Override public void println(String t) { err(t); }
        });
    }

    @AfterEach
    void release() {
        // Detaches the capture so later output does not land in this test's buffer.
        console.get().register(null);
    }

    /** Writes the file into the temp folder and returns its path. */
    String write(String name, String text) throws Exception {
        // Writing the same name again replaces the file, as Files.writeString truncates it.
        return Files.writeString(dir.resolve(name), text).toString();
    }
}
