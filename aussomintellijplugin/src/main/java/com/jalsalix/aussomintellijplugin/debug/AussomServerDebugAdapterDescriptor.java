/*
 * Starts an Aussom Server jar as a debug adapter from an AussomServerRunConfiguration and tells
 * LSP4IJ how to talk to it. startServer reads the run profile through serverConfig, checks the jar
 * and the required paths, builds launch arguments, picks the test or server argv, and hands a
 * configured command line to the base class to spawn. getDapParameters supplies an attach request
 * for that same configuration, and createClient returns an AussomServerDAPClient, which registers
 * itself per project so other code can find the live session. Any failed check throws
 * ExecutionException before a process is spawned.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfigurationOptions;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.runtime.ServerRuntimeKind;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.client.DAPClient;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptor;
import com.redhat.devtools.lsp4ij.settings.ServerTrace;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * LSP4IJ DAP descriptor for Aussom Server run configurations. Spawns the
 * server jar with the argv built by {@link ServerRuntimeKind} (test vs.
 * server mode) via {@link GeneralCommandLine} and returns the
 * {@link ProcessHandler} LSP4IJ attaches to.
 */
public final class AussomServerDebugAdapterDescriptor extends DebugAdapterDescriptor {

    private static final Logger LOG = Logger.getInstance(AussomServerDebugAdapterDescriptor.class);

    public AussomServerDebugAdapterDescriptor(@NotNull RunConfigurationOptions options,
                                              @NotNull ExecutionEnvironment environment,
                                              @Nullable DebugAdapterServerDefinition serverDefinition) {
        super(options, environment, serverDefinition);
    }

    /**
     * Spawn the server jar with the launch-mode argv and return a
     * handler the LSP4IJ DAP client can attach to.
     *
     * @return a non-null {@link ProcessHandler}
     * @throws ExecutionException if there is no server run configuration,
     *                            no server jar was selected, or the
     *                            requested launch mode needs a path
     *                            the run configuration did not provide
     */
    @Override
    @NotNull
    public ProcessHandler startServer() throws ExecutionException {
        // Null when the environment's run profile is some other kind of configuration, so this
        // descriptor cannot start anything for it.
        AussomServerRunConfiguration cfg = serverConfig();
        if (cfg == null) {
            throw new ExecutionException("Aussom Server descriptor called without a server run configuration.");
        }
        // A null result is treated as the user having chosen no jar, and launching stops here.
        Path jar = AussomServerRunConfiguration.resolveServerJarWithUi(environment.getProject(), cfg);
        if (jar == null) {
            throw new ExecutionException("No Aussom Server jar selected.");
        }
        // The config file and apps directory are both required; a blank or whitespace-only value
        // aborts the launch with the given message instead of passing an empty path to the server.
        Path realConfig = nonBlankPath(cfg.getConfigFile(), "Aussom Server config.yaml is not set on the run configuration.");
        Path appsDir = nonBlankPath(cfg.getAppsDir(), "Aussom Server apps directory is not set on the run configuration.");
        // The lib directory is optional: blank means no override and becomes null, anything else
        // becomes a path.
        Path libOverride = cfg.getLibDir().isBlank() ? null : Paths.get(cfg.getLibDir());
        // The secure key is derived from both the run configuration and the resolved config file
        // path, not read from the configuration alone.
        AussomServerLaunchArgs args = new AussomServerLaunchArgs(
                realConfig,
                appsDir,
                libOverride,
                cfg.getJvmOptions(),
                AussomServerRunConfiguration.effectiveSecureKey(cfg, realConfig),
                true,
                cfg.isStopOnEntry());

        List<String> argv;
        // In test mode the test file is also required, and the test-all flag is passed along to
        // the test command builder.
        if (cfg.isTestMode()) {
            Path testFile = nonBlankPath(cfg.getTestFile(),
                    "Test mode is enabled but no test file is set on the run configuration.");
            argv = ServerRuntimeKind.INSTANCE.buildTestCommand(jar, args, testFile, cfg.isTestAll());
        } else {
            argv = ServerRuntimeKind.INSTANCE.buildJavaCommand(jar, args);
        }

        LOG.info("Aussom Server DAP launch argv: " + String.join(" ", argv));
        GeneralCommandLine cmd = new GeneralCommandLine(argv)
                .withCharset(StandardCharsets.UTF_8);
        // The working directory is computed from the run configuration together with the config
        // file path rather than being a fixed setting.
        cmd.setWorkDirectory(AussomServerRunConfiguration.effectiveWorkingDir(cfg, realConfig).toString());
        AussomCliRunConfiguration.applyEnvData(cmd, cfg.getEnvData());

        // The base class spawns the process from this command line and returns the handler the DAP
        // client attaches to.
        return startServer(cmd);
    }

    @Override
    @NotNull
    public Map<String, Object> getDapParameters() {
        // Reuses the static builder so the parameters always match the current run profile; for a
        // non-server profile the builder still returns the bare attach request.
        return buildDapParameters(serverConfig());
    }

    @Override
    public com.redhat.devtools.lsp4ij.dap.client.DAPClient createClient(@NotNull DAPDebugProcess debugProcess,
                                                                        @NotNull Map<String, Object> dapParameters,
                                                                        boolean isDebug,
                                                                        @NotNull DebugMode debugMode,
                                                                        @NotNull ServerTrace serverTrace,
                                                                        @Nullable com.redhat.devtools.lsp4ij.dap.client.DAPClient parent) {
        // The created client adds itself to a per-project registry on construction and removes
        // itself on dispose or session stop.
        return new AussomServerDAPClient(debugProcess, dapParameters, isDebug, debugMode, serverTrace, parent);
    }

    /**
     * Associates this descriptor with {@link AussomFileType}.
     */
    @Override
    @Nullable
    public FileType getFileType() {
        return AussomFileType.INSTANCE;
    }

    @Nullable
    private AussomServerRunConfiguration serverConfig() {
        RunProfile profile = environment.getRunProfile();
        return profile instanceof AussomServerRunConfiguration c ? c : null;
    }

    @NotNull
    private static Path nonBlankPath(@NotNull String s, @NotNull String message) throws ExecutionException {
        // Blank covers empty and whitespace-only strings; a non-blank string that is not a valid
        // path makes Paths.get throw InvalidPathException rather than ExecutionException.
        if (s.isBlank()) {
            throw new ExecutionException(message);
        }
        return Paths.get(s);
    }

    /**
     * Build the DAP parameter map: an {@code aussom} attach request, with
     * {@code stopOnEntry} passed through when the run configuration sets it.
     */
    @NotNull
    static Map<String, Object> buildDapParameters(@Nullable AussomServerRunConfiguration cfg) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "aussom");
        p.put("request", "attach");
        // The key is left out entirely when stop-on-entry is off, so for example a config with it
        // on gives type=aussom, request=attach, stopOnEntry=true, and one with it off gives only
        // the first two.
        if (cfg != null && cfg.isStopOnEntry()) {
            p.put("stopOnEntry", true);
        }
        return p;
    }
}
