/*
 * Supplies the LSP4IJ debug adapter for Aussom run configurations. In launch mode, startServer
 * resolves an Aussom CLI runtime, builds that runtime's debug command line from the run
 * configuration's flags, working directory and environment, and starts it as the adapter process;
 * attach mode refuses to spawn anything. getDapParameters turns the same DAP options into the
 * launch or attach request map sent to the adapter, and createClient wraps the session in an
 * AussomDAPClient. Options are read through dapOptions and aussomConfig, which fall back to a
 * fresh options object or null, so each read of the Aussom configuration is guarded against null.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptor;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Descriptor returned by {@link AussomDebugAdapterDescriptorFactory}. It spawns
 * {@code <runtime> debug …} when launching, or expects an already-running runtime
 * when attaching.
 */
public final class AussomDebugAdapterDescriptor extends DebugAdapterDescriptor {

    private static final Logger LOG = Logger.getInstance(AussomDebugAdapterDescriptor.class);

    public AussomDebugAdapterDescriptor(@NotNull RunConfigurationOptions options,
                                        @NotNull ExecutionEnvironment environment,
                                        @Nullable DebugAdapterServerDefinition serverDefinition) {

        super(options, environment, serverDefinition);
    }

    @Override
    public @NotNull ProcessHandler startServer() throws ExecutionException {
        DAPRunConfigurationOptions opts = dapOptions();
        // Attach sessions connect to a runtime that is already running, so this throws rather than
        // letting the framework start a second process.
        if (opts.getDebugMode() == DebugMode.ATTACH) {
            throw new ExecutionException(
                    "Attach mode does not spawn a server; the runtime must already be running.");
        }
        AussomCliRunConfiguration aussomCfg = aussomConfig();

        // Resolve the Aussom CLI runtime; the resolver may ask the user to choose one.
        String runtimeId = aussomCfg == null ? "" : aussomCfg.getRuntimeId();
        // With no Aussom configuration an empty id is passed, and the resolver is left to pick or
        // prompt; a null result means nothing was chosen and ends the launch with an error.
        AussomRuntime runtime = AussomCliRunConfiguration.resolveRuntimeWithUi(environment.getProject(), runtimeId);
        if (runtime == null) {
            throw new ExecutionException("No Aussom CLI runtime selected.");
        }

        // Without an Aussom configuration this is (false, null, null, false); the port slot is
        // always null here, so the debug command never gets a port override from this path.
        AussomLaunchArgs args = new AussomLaunchArgs(
                aussomCfg != null && aussomCfg.isStopOnEntry(),
                aussomCfg == null ? null : aussomCfg.getDapLogFile(),
                null,
                aussomCfg != null && aussomCfg.isTestMode());
        List<String> argv = runtime.kind().debugCommand(Path.of(runtime.executablePath()), args);
        boolean testMode = aussomCfg != null && aussomCfg.isTestMode();
        // In test mode the launched file is passed on the command line.
        if (testMode && opts.getFile() != null && !opts.getFile().isBlank()) {
            // The list returned by debugCommand is copied before appending, so it is never
            // modified in place; e.g. test mode with file /p/a.aus ends argv with /p/a.aus.
            argv = new ArrayList<>(argv);
            argv.add(opts.getFile());
        }
        LOG.info("Aussom DAP launch argv: " + String.join(" ", argv));
        LOG.info("Aussom DAP launch options: " +
                "file=" + opts.getFile() + ", " +
                "cwd=" + opts.getWorkingDirectory() + ", " +
                "serverMappings=" + opts.getServerMappings() + ", " +
                "stopOnEntry=" + (aussomCfg != null && aussomCfg.isStopOnEntry()) + ", " +
                "dapLogFile=" + (aussomCfg == null ? null : aussomCfg.getDapLogFile()) + ", " +
                "testMode=" + testMode);
        // Output from the runtime is decoded as UTF-8 whatever the platform default is.
        GeneralCommandLine cmd = new GeneralCommandLine(argv.toArray(new String[0]))
                .withCharset(StandardCharsets.UTF_8);
        // Working directory: the explicit run-configuration value when set, else a default
        // derived from the launched file.
        String cwd = AussomCliRunConfiguration.effectiveCwd(opts.getWorkingDirectory(), opts.getFile());
        // A null result leaves the command's working directory unset rather than failing.
        if (cwd != null) {
            cmd.setWorkDirectory(cwd);
        }

        // Non-Aussom profiles get the default environment data, so applyEnvData always receives a
        // non-null value.
        EnvironmentVariablesData envData = aussomCfg == null ? EnvironmentVariablesData.DEFAULT : aussomCfg.getEnvData();
        AussomCliRunConfiguration.applyEnvData(cmd, envData);

        // The inherited overload starts the process and returns its handler to the framework.
        return startServer(cmd);
    }

    @Override
    public @NotNull Map<String, Object> getDapParameters() {
        // The map is rebuilt from the current options on every call; nothing is cached.
        return buildDapParameters(dapOptions(), aussomConfig());
    }

    @Override
    public DAPClient createClient(@NotNull DAPDebugProcess debugProcess,
                                  @NotNull Map<String, Object> dapParameters,
                                  boolean isDebug,
                                  @NotNull DebugMode debugMode,
                                  @NotNull ServerTrace serverTrace,
                                  @Nullable DAPClient parent) {
        return new AussomDAPClient(debugProcess, dapParameters, isDebug, debugMode, serverTrace, parent);
    }

    @Override
    public @Nullable FileType getFileType() {
        return AussomFileType.INSTANCE;
    }

    // ===== helpers =========================================================

    private DAPRunConfigurationOptions dapOptions() {
        if (options instanceof DAPRunConfigurationOptions opts) {
            return opts;
        }
        // A new default object is returned each time, so any change made to it is not kept.
        return new DAPRunConfigurationOptions();
    }

    private @Nullable AussomCliRunConfiguration aussomConfig() {
        RunProfile profile = environment.getRunProfile();
        return profile instanceof AussomCliRunConfiguration c ? c : null;
    }

    /**
     * Builds the DAP {@code attach}/{@code launch} parameters sent to the adapter.
     * <ul>
     *   <li>attach: {@code host} and {@code port} when set</li>
     *   <li>launch: {@code program}, {@code args}, {@code cwd} and {@code stopOnEntry} when set</li>
     * </ul>
     */
    static @NotNull Map<String, Object> buildDapParameters(@NotNull DAPRunConfigurationOptions opts,
                                                           @Nullable AussomCliRunConfiguration cfg) {
        // Attach parameters ignore the Aussom configuration entirely; only launch uses it.
        if (opts.getDebugMode() == DebugMode.ATTACH) {
            return buildAttachParameters(opts);
        }
        return buildLaunchParameters(opts, cfg);
    }

    private static Map<String, Object> buildLaunchParameters(DAPRunConfigurationOptions opts,
                                                              @Nullable AussomCliRunConfiguration cfg) {
        // Insertion order is kept, so type and request are always the first keys.
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "aussom");
        p.put("request", "launch");
        String file = opts.getFile();
        if (file != null && !file.isBlank()) {
            p.put("program", file);
        }
        String programArguments = cfg == null ? "" : cfg.getProgramArguments();
        // The argument string is split the way IntelliJ splits command lines, honouring quotes: a
        // "b c" gives [a, b c]; an empty string gives no elements and no args key.
        String[] parsed = ParametersList.parse(programArguments);
        if (parsed.length > 0) {
            p.put("args", Arrays.asList(parsed));
        }
        // This is the same rule startServer uses for the process, so the adapter's cwd parameter
        // matches the spawned process's working directory.
        String cwd = AussomCliRunConfiguration.effectiveCwd(opts.getWorkingDirectory(), opts.getFile());
        if (cwd != null) {
            p.put("cwd", cwd);
        }
        // `stopOnEntry` is only sent when enabled.
        if (cfg != null && cfg.isStopOnEntry()) {
            p.put("stopOnEntry", true);
        }
        return p;
    }

    private static Map<String, Object> buildAttachParameters(DAPRunConfigurationOptions opts) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "aussom");
        p.put("request", "attach");
        // Blank or null host and port are simply omitted, leaving any default to the adapter.
        String host = opts.getAttachAddress();
        if (host != null && !host.isBlank()) {
            p.put("host", host);
        }
        String port = opts.getAttachPort();
        if (port != null && !port.isBlank()) {
            try {
                // "4711" is sent as the integer 4711, not as a string; "abc" throws and the key is
                // left out.
                p.put("port", Integer.parseInt(port));
            } catch (NumberFormatException ignored) {
                // An unparsable port is left out of the parameters.
            }
        }
        return p;
    }
}
