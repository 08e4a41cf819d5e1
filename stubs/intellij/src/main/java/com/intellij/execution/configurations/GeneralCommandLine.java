// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A program, its arguments, working folder, environment and output charset.
 */
public class GeneralCommandLine {

    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private File workDirectory;
    private final Map<String, String> environment = new LinkedHashMap<>();
    private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;
    private Charset charset = Charset.defaultCharset();

    public GeneralCommandLine() {
    }

    public GeneralCommandLine(String... command) {
        this(List.of(command));
    }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            parameters.addAll(command.subList(1, command.size()));
        }
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void setWorkDirectory(String path) {
        workDirectory = path == null ? null : new File(path);
    }

    public GeneralCommandLine withCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> environment) {
        this.environment.putAll(environment);
        return this;
    }

    public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
        this.parentEnvironmentType = type;
        return this;
    }

    public Charset getCharset() {
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public List<String> getCommandLineList() {
        List<String> all = new ArrayList<>();
        all.add(exePath);
        all.addAll(parameters);
        return all;
    }

    public String getCommandLineString() {
        return String.join(" ", getCommandLineList());
    }

    /**
     * Starts the program: its own environment is added to the host's one (CONSOLE) or replaces
     * it (NONE).
     */
    public Process createProcess() throws ExecutionException {
        // With no program set, exePath is null, and ProcessBuilder.start throws a
        // NullPointerException that the catch below does not take; IntelliJ's GeneralCommandLine
        // reports a missing executable as an ExecutionException instead.
        ProcessBuilder builder = new ProcessBuilder(getCommandLineList());
        if (workDirectory != null) {
            builder.directory(workDirectory);
        }
        // In this stub, CONSOLE passes just this JVM's own environment; in IntelliJ, the enum also
        // has SYSTEM, and CONSOLE on macOS takes the environment of a login shell.
        if (parentEnvironmentType == ParentEnvironmentType.NONE) {
            builder.environment().clear();
        }
        builder.environment().putAll(environment);
        try {
            return builder.start();
        } catch (IOException e) {
            throw new ExecutionException("Cannot run program \"" + exePath + "\": " + e.getMessage());
        }
    }

    /**
     * Which environment of the host a started program gets.
     */
    public enum ParentEnvironmentType { NONE, CONSOLE }
}
