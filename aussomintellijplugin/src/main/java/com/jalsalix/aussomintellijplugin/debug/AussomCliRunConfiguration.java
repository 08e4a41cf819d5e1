package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.WriteExternalException;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeUi;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeVersion;
import com.jalsalix.aussomintellijplugin.runtime.CliRuntimeKind;
import com.redhat.devtools.lsp4ij.dap.DebugAdapterManager;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationBase;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;
import com.redhat.devtools.lsp4ij.dap.configurations.options.EnvironmentVariablesDataConfigurable;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.templates.ServerMappingSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "Aussom CLI" run configuration. Extends lsp4ij's
 * {@link DAPRunConfigurationBase}: Run spawns the aussom CLI directly,
 * Debug goes through the debug-adapter machinery.
 *
 * <p>Stores {@code runtimeId}, {@code programArguments}, stop-on-entry,
 * DAP log file, test mode and environment variables on top of the
 * inherited {@code dapOptions} (script, working directory, debug mode).
 * Attach mode is debug-only; {@link #canRun} hides Run for it.
 */
public final class AussomCliRunConfiguration
        extends DAPRunConfigurationBase<DAPRunConfigurationOptions>
        implements EnvironmentVariablesDataConfigurable {

    /** Debug adapter server id. */
    public static final String SERVER_ID = "aussom-cli";

    private String runtimeId = "";
    private String programArguments = "";
    private boolean stopOnEntry = false;
    private String dapLogFile = "";
    private boolean testMode = false;
    @NotNull private EnvironmentVariablesData envData = EnvironmentVariablesData.DEFAULT;

    public AussomCliRunConfiguration(
            @NotNull Project project,
            @NotNull ConfigurationFactory factory,
            @NotNull String name
    ) {
        super(project, factory, name);
    }

    public String getRuntimeId() { return runtimeId; }
    /**
     * Null is normalised to "" so the getters and writeExternal never see null. An empty runtimeId
     * means the CLI kind's default runtime is used.
     */
    public void setRuntimeId(String v) { runtimeId = v == null ? "" : v; }

    public String getProgramArguments() { return programArguments; }
    public void setProgramArguments(String v) { programArguments = v == null ? "" : v; }

    public boolean isStopOnEntry() { return stopOnEntry; }
    public void setStopOnEntry(boolean v) { stopOnEntry = v; }

    public String getDapLogFile() { return dapLogFile; }
    public void setDapLogFile(String v) { dapLogFile = v == null ? "" : v; }

    public boolean isTestMode() { return testMode; }
    public void setTestMode(boolean v) { testMode = v; }

    @NotNull
    public EnvironmentVariablesData getEnvData() { return envData; }
    public void setEnvData(@NotNull EnvironmentVariablesData data) { envData = data; }

    @NotNull
    DAPRunConfigurationOptions getDapOptions() {
        // The cast relies on the base class having been parameterised with
        // DAPRunConfigurationOptions.
        return (DAPRunConfigurationOptions) getOptions();
    }

    /**
     * Whether this configuration attaches to an already-running debug
     * adapter instead of launching the script.
     */
    public boolean isAttachMode() {
        return getDapOptions().getDebugMode() == DebugMode.ATTACH;
    }

    public void setAttachMode(boolean attach) {
        // Turning attach off always selects LAUNCH, so any other debug mode the options held is
        // lost.
        getDapOptions().setDebugMode(attach ? DebugMode.ATTACH : DebugMode.LAUNCH);
    }

    @Override
    public void writeExternal(@NotNull Element element) throws WriteExternalException {
        super.writeExternal(element);
        // Keys carry an "aussom." prefix so they are kept apart from the fields written by
        // super.writeExternal into the same element. Renaming a key drops the stored value for
        // existing configurations.
        JDOMExternalizerUtil.writeField(element, "aussom.runtimeId", runtimeId);
        JDOMExternalizerUtil.writeField(element, "aussom.programArguments", programArguments);
        JDOMExternalizerUtil.writeField(element, "aussom.stopOnEntry", Boolean.toString(stopOnEntry));
        JDOMExternalizerUtil.writeField(element, "aussom.dapLogFile", dapLogFile);
        JDOMExternalizerUtil.writeField(element, "aussom.testMode", Boolean.toString(testMode));
        envData.writeExternal(element);
    }

    @Override
    public void readExternal(@NotNull Element element) throws InvalidDataException {
        super.readExternal(element);
        // Missing fields fall back to the same defaults as the field initialisers, so
        // configurations saved before a field existed still load.
        runtimeId = readField(element, "aussom.runtimeId", "");
        programArguments = readField(element, "aussom.programArguments", "");
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false.
        stopOnEntry = Boolean.parseBoolean(readField(element, "aussom.stopOnEntry", "false"));
        dapLogFile = readField(element, "aussom.dapLogFile", "");
        testMode = Boolean.parseBoolean(readField(element, "aussom.testMode", "false"));
        // Read without a fallback. Whatever EnvironmentVariablesData.readExternal returns for an
        // element with no stored block replaces the current value.
        envData = EnvironmentVariablesData.readExternal(element);

        // Seed the default server mappings when none were persisted.
        DAPRunConfigurationOptions opts = getDapOptions();
        // Both a missing list and an empty list get the default Aussom mapping, so an explicitly
        // emptied mapping is restored on every load.
        if (opts.getServerMappings() == null || opts.getServerMappings().isEmpty()) {
            opts.setServerMappings(defaultServerMappings());
        }
    }

    /**
     * Default file type mapping for Aussom files.
     */
    static List<ServerMappingSettings> defaultServerMappings() {
        return List.of(ServerMappingSettings.createFileTypeMappingSettings("Aussom", "aussom"));
    }

    private static String readField(Element element, String name, String fallback) {
        String v = JDOMExternalizerUtil.readField(element, name);
        return v == null ? fallback : v;
    }

    @Override
    @Nullable
    protected DebugAdapterServerDefinition getDebugAdapterServer() {
        return DebugAdapterManager.getInstance().getDebugAdapterServerById(SERVER_ID);
    }

    @Override
    @NotNull
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new AussomCliRunConfigurationEditor(getProject());
    }

    @Override
    public boolean canRun(@NotNull String executorId) {
        // Only the plain Run executor is filtered here; Debug and every other executor keep the
        // base class behaviour.
        if (DefaultRunExecutor.EXECUTOR_ID.equals(executorId)) {
            // Attach mode is debug-only: it must not offer a separate "Run".
            return !isAttachMode();
        }
        return super.canRun(executorId);
    }

    @Override
    @Nullable
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
        // Run bypasses the debug adapter entirely, so stopOnEntry and dapLogFile have no effect on
        // this path.
        if (DefaultRunExecutor.EXECUTOR_ID.equals(executor.getId())) {
            // Run executor: spawn the aussom CLI directly.
            return new AussomCliRunProfileState(this, env);
        }
        // Other executors (Debug) go through the debug adapter.
        return super.getState(executor, env);
    }

    /**
     * Custom launch-mode {@link CommandLineState} that spawns the
     * aussom CLI as a one-shot subprocess. Bypasses lsp4ij's DAP
     * client machinery entirely for launch-mode runs.
     */
    private static final class AussomCliRunProfileState extends CommandLineState {
        private final AussomCliRunConfiguration config;

        AussomCliRunProfileState(AussomCliRunConfiguration config, ExecutionEnvironment env) {
            super(env);
            this.config = config;
        }

        @Override
        @NotNull
        protected ProcessHandler startProcess() throws ExecutionException {
            // canRun already hides Run for attach mode. This check covers a state reached some
            // other way, for example after the mode was switched.
            if (config.isAttachMode()) {
                // Attach configurations only make sense from the
                // debugger. Surface a clean error instead of launching.
                throw new ExecutionException(
                    "Attach configurations are debug-only. Use the Debug action.");
            }
            AussomRuntime runtime = resolveRuntimeWithUi(config.getProject(), config.getRuntimeId());
            // Null means either that no runtime exists or that the user cancelled a dialog; both
            // stop the launch.
            if (runtime == null) {
                throw new ExecutionException("No Aussom CLI runtime selected.");
            }
            DAPRunConfigurationOptions opts = config.getDapOptions();
            GeneralCommandLine cmd = new GeneralCommandLine();
            cmd.setExePath(runtime.executablePath());
            // Order matters here: "-t" goes before the script path, and program arguments follow
            // the script, so the CLI sees its own flag ahead of the user's arguments.
            if (config.testMode) {
                cmd.addParameter("-t");
            }
            String script = opts.getFile();
            // With no script configured, the CLI is started with only its flags and the user
            // arguments.
            if (script != null && !script.isBlank()) {
                cmd.addParameter(script);
            }
            // Program arguments arrive as a single shell-style string
            // (`"34 99 dfssdf" --foo`); parse so quoted groups stay intact.
            for (String arg : ParametersList.parse(config.getProgramArguments())) {
                cmd.addParameter(arg);
            }
            String cwd = effectiveCwd(opts.getWorkingDirectory(), script);
            if (cwd != null) {
                cmd.setWorkDirectory(cwd);
            }
            applyEnvData(cmd, config.getEnvData());
            // Process output is decoded as UTF-8 regardless of the platform default charset.
            cmd.withCharset(StandardCharsets.UTF_8);
            return new OSProcessHandler(cmd);
        }
    }

    /**
     * Resolve the working directory to hand the launch-mode process.
     * A configured working directory wins; otherwise fall back to the
     * script's parent folder. {@code null} leaves the child on the
     * inherited cwd.
     */
    @Nullable
    static String effectiveCwd(@Nullable String explicitCwd, @Nullable String scriptPath) {
        // A blank configured directory counts as unset, so the script-folder fallback applies.
        if (explicitCwd != null && !explicitCwd.isBlank()) {
            return explicitCwd;
        }
        if (scriptPath == null || scriptPath.isBlank()) {
            return null;
        }
        // A bare file name such as "main.aus" has no parent, so this yields null and the child
        // keeps the inherited working directory.
        Path parent = Paths.get(scriptPath).getParent();
        return parent == null ? null : parent.toString();
    }

    /**
     * Apply the configuration's environment-variable block to the
     * launch-mode command line. Overlays the user-supplied map onto the
     * inherited parent environment when {@code passParentEnvs} is set,
     * otherwise replaces it wholesale.
     */
    static void applyEnvData(@NotNull GeneralCommandLine cmd, @NotNull EnvironmentVariablesData data) {
        // An empty map adds nothing; the parent-environment choice below still applies.
        if (!data.getEnvs().isEmpty()) {
            cmd.withEnvironment(data.getEnvs());
        }
        // The parent-environment type is always set, even when the user map is empty. With
        // passParentEnvs off, the child therefore gets only the user map, or no variables at all
        // if that map is empty.
        cmd.withParentEnvironmentType(data.isPassParentEnvs()
                ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                : GeneralCommandLine.ParentEnvironmentType.NONE);
    }

    /**
     * Resolve the runtime to use for a run/debug launch, prompting when
     * it is missing (not-found dialog) or older than the kind's minimum
     * version and not yet accepted (version-mismatch dialog). Shows
     * dialogs via {@code invokeAndWait} so it is safe to call from the
     * (background) run path. Returns {@code null} when no runtime can
     * be resolved or the user declined.
     */
    @Nullable
    static AussomRuntime resolveRuntimeWithUi(@Nullable Project project, @Nullable String runtimeId) {
        AussomRuntimeRegistry reg = AussomRuntimeRegistry.getInstance();
        AussomRuntime r = runtimeId == null || runtimeId.isBlank() ? null : reg.getById(runtimeId);
        if (r == null) {
            r = reg.getDefaultRuntime(CliRuntimeKind.INSTANCE);
        }
        if (r == null) {
            // A fallback chain: the explicit id first, then the CLI kind's default, then the
            // not-found dialog. An unknown or stale id quietly falls back to the default rather
            // than failing.
            AtomicReference<AussomRuntime> picked = new AtomicReference<>();
            // invokeAndWait blocks this thread until the dialog closes on the UI thread, so the
            // AtomicReference is read only after the result has been stored.
            ApplicationManager.getApplication().invokeAndWait(
                () -> picked.set(AussomRuntimeUi.showNotFoundDialog(project, CliRuntimeKind.INSTANCE)));
            r = picked.get();
            if (r == null) return null;
        }
        // Below the kind's minimum version, the user is asked only once the runtime has not
        // already been accepted. Anything other than an explicit TRUE from the dialog, including a
        // dialog that never set a value, counts as declining.
        if (!AussomRuntimeVersion.isAtLeast(r.version(), r.kind().minVersion()) && !r.accepted()) {
            AtomicReference<Boolean> proceed = new AtomicReference<>(Boolean.FALSE);
            // The lambda needs an effectively final copy because r is reassigned below.
            AussomRuntime captured = r;
            ApplicationManager.getApplication().invokeAndWait(
                () -> proceed.set(AussomRuntimeUi.showVersionMismatch(project, captured)));
            if (!Boolean.TRUE.equals(proceed.get())) return null;
            // Re-read from the registry after the dialog, since the copy captured before it may
            // not reflect what the dialog changed (for example the accepted flag). A null here
            // falls through and makes the caller report that no runtime is selected.
            r = reg.getById(r.id());
        }
        return r;
    }
}
