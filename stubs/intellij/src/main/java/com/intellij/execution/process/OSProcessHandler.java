// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Starts a command line as an operating system process.
 */
public class OSProcessHandler extends ProcessHandler {

    private final GeneralCommandLine commandLine;
    private final Process process;
    private final List<Thread> readers = new ArrayList<>();

    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this.commandLine = commandLine;
        this.process = commandLine.createProcess();
    }

    public GeneralCommandLine getCommandLine() {
        return commandLine;
    }

    public Process getProcess() {
        return process;
    }

    /**
     * Standard output and error reach one consumer from two threads, so their lines may
     * interleave; IntelliJ instead tells process listeners each text's output type.
     */
    @Override
    public void startNotify(Consumer<String> output) {
        readers.add(pump(process.getInputStream(), output));
        readers.add(pump(process.getErrorStream(), output));
    }

    private Thread pump(InputStream in, Consumer<String> output) {
        Charset charset = commandLine.getCharset();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, charset))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    output.accept(line);
                }
            } catch (IOException ignored) {
                // The process closed its output.
            }
        });
        t.start();
        return t;
    }

    @Override
    public int waitFor() throws InterruptedException {
        int code = process.waitFor();
        for (Thread t : readers) {
            t.join();
        }
        return code;
    }

    @Override
    public void destroyProcess() {
        process.destroy();
    }
}
