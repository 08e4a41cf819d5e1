/*
 * Defines the Aussom Server run configuration, which holds the launch settings, saves them to and
 * loads them from the run configuration XML, and starts the server in one of two ways. For the
 * plain Run executor, getState returns a nested CommandLineState. Its startProcess resolves the
 * jar through resolveServerJarWithUi, checks the config file and apps directory, and works out the
 * secure key and working directory from the config path. It then builds the argv through
 * ServerRuntimeKind and starts a UTF-8 process with the stored environment variables. Every other
 * executor goes to the DAP base class after the stored options are switched to launch mode. All of
 * this reads the fields at run time, so edits made through the setters or readExternal take effect
 * on the next launch.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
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
import com.jalsalix.aussomintellijplugin.runtime.ServerRuntimeKind;
import com.jalsalix.aussomintellijplugin.server.AussomServerKeyReader;
import com.jalsalix.aussomintellijplugin.server.AussomServerYamlReader;
import com.redhat.devtools.lsp4ij.dap.DebugAdapterManager;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationBase;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;
import com.redhat.devtools.lsp4ij.dap.configurations.options.EnvironmentVariablesDataConfigurable;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DAP-backed Run/Debug configuration for Aussom Server. Plain Run launches
 * the server jar directly; Debug goes through the DAP adapter in
 * {@link DebugMode#LAUNCH} mode.
 */
public final class AussomServerRunConfiguration
        extends DAPRunConfigurationBase<DAPRunConfigurationOptions>
        implements EnvironmentVariablesDataConfigurable {

    /**
     * The id used by getDebugAdapterServer to look up the debug adapter definition in
     * DebugAdapterManager.
     */
    public static final String SERVER_ID = "aussom-server";

    /**
     * The string fields start as "" and are never null: the setters turn null into "", and
     * readExternal falls back to "". This lets startProcess and resolveServerJarWithUi call
     * isBlank on them directly.
     */
    private String runtimeId = "";
    private String customJarPath = "";
    private String configFile = "";
    private String appsDir = "";
    private String libDir = "";
    private String jvmOptions = "";
    private String secureKey = "";
    private boolean stopOnEntry = false;

    /**
     * When testMode is true, startProcess builds a test command instead of a normal server
     * command. In that case testFile must name an existing file, and testAll is passed through
     * unchanged.
     */
    private boolean testMode = false;
    private String testFile = "";
    private boolean testAll = false;

    /**
     * Starts as the platform default and is replaced by readExternal or setEnvData. startProcess
     * applies it to the command line through AussomCliRunConfiguration.applyEnvData.
     */
    @NotNull
    private EnvironmentVariablesData envData = EnvironmentVariablesData.DEFAULT;

    public AussomServerRunConfiguration(@NotNull Project project,
                                        @NotNull ConfigurationFactory factory,
                                        @NotNull String name) {
        super(project, factory, name);
    }

    // --- Typed field accessors ---
    public String getRuntimeId() { return runtimeId; }
    /**
     * Each string setter turns null into "", which keeps the non-null rule on the fields.
     */
    public void setRuntimeId(String v) { this.runtimeId = v == null ? "" : v; }
    public String getCustomJarPath() { return customJarPath; }
    public void setCustomJarPath(String v) { this.customJarPath = v == null ? "" : v; }
    public String getConfigFile() { return configFile; }
    public void setConfigFile(String v) { this.configFile = v == null ? "" : v; }
    public String getAppsDir() { return appsDir; }
    public void setAppsDir(String v) { this.appsDir = v == null ? "" : v; }
    public String getLibDir() { return libDir; }
    public void setLibDir(String v) { this.libDir = v == null ? "" : v; }
    public String getJvmOptions() { return jvmOptions; }
    public void setJvmOptions(String v) { this.jvmOptions = v == null ? "" : v; }
    public String getSecureKey() { return secureKey; }
    public void setSecureKey(String v) { this.secureKey = v == null ? "" : v; }
    public boolean isStopOnEntry() { return stopOnEntry; }
    public void setStopOnEntry(boolean v) { this.stopOnEntry = v; }
    public boolean isTestMode() { return testMode; }
    public void setTestMode(boolean v) { this.testMode = v; }
    public String getTestFile() { return testFile; }
    public void setTestFile(String v) { this.testFile = v == null ? "" : v; }
    public boolean isTestAll() { return testAll; }
    public void setTestAll(boolean v) { this.testAll = v; }

    @Override
    @NotNull
    public EnvironmentVariablesData getEnvData() { return envData; }
    @Override
    public void setEnvData(@NotNull EnvironmentVariablesData data) { this.envData = data; }

    /**
     * Casts the base class options to the DAP options type. readExternal and getState both change
     * this object, so their changes stay on this configuration.
     */
    @NotNull
    DAPRunConfigurationOptions getDapOptions() {
        return (DAPRunConfigurationOptions) super.getOptions();
    }

    // --- Persistence ---

    @Override
    public void writeExternal(@NotNull Element element) throws WriteExternalException {
        // The base options are written first, then each field under an "aussom.server." key, with
        // booleans stored as "true" or "false". These keys must match the ones readExternal reads,
        // or saved values will come back as defaults.
        super.writeExternal(element);
        JDOMExternalizerUtil.writeField(element, "aussom.server.runtimeId", runtimeId);
        JDOMExternalizerUtil.writeField(element, "aussom.server.customJarPath", customJarPath);
        JDOMExternalizerUtil.writeField(element, "aussom.server.configFile", configFile);
        JDOMExternalizerUtil.writeField(element, "aussom.server.appsDir", appsDir);
        JDOMExternalizerUtil.writeField(element, "aussom.server.libDir", libDir);
        JDOMExternalizerUtil.writeField(element, "aussom.server.jvmOptions", jvmOptions);
        JDOMExternalizerUtil.writeField(element, "aussom.server.secureKey", secureKey);
        JDOMExternalizerUtil.writeField(element, "aussom.server.stopOnEntry", Boolean.toString(stopOnEntry));
        JDOMExternalizerUtil.writeField(element, "aussom.server.testMode", Boolean.toString(testMode));
        JDOMExternalizerUtil.writeField(element, "aussom.server.testFile", testFile);
        JDOMExternalizerUtil.writeField(element, "aussom.server.testAll", Boolean.toString(testAll));
        envData.writeExternal(element);
    }

    @Override
    public void readExternal(@NotNull Element element) throws InvalidDataException {
        // A missing field comes back as its fallback. Booleans go through Boolean.parseBoolean, so
        // a missing or unrecognised value becomes false. For example, an absent stopOnEntry reads
        // as "false" and so as false.
        super.readExternal(element);
        runtimeId = readField(element, "aussom.server.runtimeId", "");
        customJarPath = readField(element, "aussom.server.customJarPath", "");
        configFile = readField(element, "aussom.server.configFile", "");
        appsDir = readField(element, "aussom.server.appsDir", "");
        libDir = readField(element, "aussom.server.libDir", "");
        jvmOptions = readField(element, "aussom.server.jvmOptions", "");
        secureKey = readField(element, "aussom.server.secureKey", "");
        stopOnEntry = Boolean.parseBoolean(readField(element, "aussom.server.stopOnEntry", "false"));
        testMode = Boolean.parseBoolean(readField(element, "aussom.server.testMode", "false"));
        testFile = readField(element, "aussom.server.testFile", "");
        testAll = Boolean.parseBoolean(readField(element, "aussom.server.testAll", "false"));
        envData = EnvironmentVariablesData.readExternal(element);

        // Fill in the default server mappings when none were stored.
        DAPRunConfigurationOptions opts = getDapOptions();
        // Runs after super.readExternal has restored the options. A configuration saved with null
        // or empty mappings therefore gets the factory's default mappings, while stored mappings
        // are kept.
        if (opts.getServerMappings() == null || opts.getServerMappings().isEmpty()) {
            opts.setServerMappings(AussomServerRunConfigurationFactory.defaultServerMappings());
        }
    }

    /**
     * JDOMExternalizerUtil.readField gives null for an absent field; the caller's fallback
     * replaces that null.
     */
    private static String readField(Element element, String name, String fallback) {
        String v = JDOMExternalizerUtil.readField(element, name);
        return v == null ? fallback : v;
    }

    // --- DAP wiring ---

    @Nullable
    @Override
    protected DebugAdapterServerDefinition getDebugAdapterServer() {
        // Returns whatever adapter definition is registered under SERVER_ID; the method is marked
        // Nullable for the case where none is found.
        return DebugAdapterManager.getInstance().getDebugAdapterServerById(SERVER_ID);
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        // Each call makes a new editor bound to this configuration's project.
        return new AussomServerRunConfigurationEditor(getProject());
    }

    @Override
    public boolean canRun(@NotNull String executorId) {
        // The Run executor is always accepted, because getState handles it with its own process
        // state instead of the DAP adapter. Every other executor is accepted or refused by the
        // base class.
        if (DefaultRunExecutor.EXECUTOR_ID.equals(executorId)) {
            return true;
        }
        return super.canRun(executorId);
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor,
                                    @NotNull ExecutionEnvironment env) {
        // Only the default Run executor gets the plain process state. Any other executor, such as
        // Debug, takes the DAP path below.
        if (DefaultRunExecutor.EXECUTOR_ID.equals(executor.getId())) {
            return new AussomServerRunProfileState(this, env);
        }
        // Debug runs go through the DAP adapter in launch mode.
        DAPRunConfigurationOptions opts = getDapOptions();
        // The mode is written into the stored options before delegating, so it stays set on this
        // configuration after the call too.
        opts.setDebugMode(DebugMode.LAUNCH);
        return super.getState(executor, env);
    }

    /**
     * Resolves the server's secure key: an explicit override wins, then the
     * key found for the project root (the config file's parent directory),
     * then the key read from the config file itself.
     */
    @Nullable
    static String effectiveSecureKey(@NotNull AussomServerRunConfiguration cfg,
                                     @NotNull Path configPath) {
        // A blank override, such as only spaces, counts as unset and falls through to the lookups.
        String override = cfg.getSecureKey();
        if (override != null && !override.isBlank()) {
            return override;
        }
        // For "proj/config.yaml" the project root is "proj". A bare "config.yaml" has no parent,
        // so the project-root lookup is skipped and the key comes from the YAML file alone, which
        // may be null.
        Path projectRoot = configPath.getParent();
        if (projectRoot != null) {
            String fromScript = AussomServerKeyReader.readKeyForProjectRoot(projectRoot);
            if (fromScript != null) {
                return fromScript;
            }
        }
        return AussomServerYamlReader.readConfigKey(configPath);
    }

    @NotNull
    static Path effectiveWorkingDir(@NotNull AussomServerRunConfiguration cfg,
                                    @NotNull Path configPath) {
        // The server runs in the config file's directory. A bare file name such as "config.yaml"
        // has no parent and gives ".", the current directory of the IDE process.
        Path parent = configPath.getParent();
        return parent != null ? parent : Paths.get(".");
    }

    /**
     * Plain Run state: resolves the server jar, paths and secure key at run
     * time via {@link #resolveServerJarWithUi} and helpers, failing with an
     * {@link ExecutionException} if any required piece is missing.
     */
    private static final class AussomServerRunProfileState extends CommandLineState {
        /**
         * The configuration whose fields are read fresh each time startProcess runs.
         */
        private final AussomServerRunConfiguration config;

        AussomServerRunProfileState(AussomServerRunConfiguration config,
                                    ExecutionEnvironment env) {
            super(env);
            this.config = config;
        }

        @NotNull
        @Override
        protected ProcessHandler startProcess() throws ExecutionException {
            // The jar is resolved first, and this may open modal dialogs. A null result covers
            // both a cancelled dialog and a runtime whose executable is missing, and both give the
            // same error.
            Path jar = resolveServerJarWithUi(config.getProject(), config);
            if (jar == null) {
                throw new ExecutionException("No Aussom Server jar selected.");
            }
            // The config file and apps directory must be non-blank and exist. Each check throws an
            // ExecutionException that stops the launch before any process is built.
            Path cfgPath = requireFile(config.getConfigFile(),
                    "Aussom Server config.yaml is not set on the run configuration.");
            Path apps = requireDir(config.getAppsDir(),
                    "Aussom Server apps directory is not set on the run configuration.");
            // A blank lib dir means no override and is passed as null. Unlike the config and apps
            // paths, it is not checked for existence.
            Path libOverride = config.getLibDir().isBlank() ? null : Paths.get(config.getLibDir());

            // The secure key may be null when no override, project key or config key is found.
            AussomServerLaunchArgs args = new AussomServerLaunchArgs(
                    cfgPath, apps, libOverride,
                    config.getJvmOptions(),
                    // An explicit key wins; otherwise it is looked up next to config.yaml.
                    effectiveSecureKey(config, cfgPath),
                    false, false);

            List<String> argv;
            // The test file is checked only in test mode, so a stale test path does not block a
            // normal server run.
            if (config.isTestMode()) {
                Path testFile = requireFile(config.getTestFile(),
                        "Test mode is enabled but no test file is set on the run configuration.");
                argv = ServerRuntimeKind.INSTANCE.buildTestCommand(
                        jar, args, testFile, config.isTestAll());
            } else {
                argv = ServerRuntimeKind.INSTANCE.buildJavaCommand(jar, args);
            }

            // The command runs with UTF-8 as its charset, in the working directory taken from the
            // config path, and with the stored environment variables applied before the process
            // handler starts it.
            GeneralCommandLine cmd = new GeneralCommandLine(argv)
                    .withCharset(StandardCharsets.UTF_8);
            cmd.setWorkDirectory(effectiveWorkingDir(config, cfgPath).toString());
            AussomCliRunConfiguration.applyEnvData(cmd, config.getEnvData());
            return new OSProcessHandler(cmd);
        }
    }

    @NotNull
    private static Path requireFile(@NotNull String pathStr, @NotNull String emptyMessage)
            throws ExecutionException {
        // A blank path throws the caller's message. A path that is missing or is a directory
        // throws "File does not exist" with the path.
        if (pathStr.isBlank()) {
            throw new ExecutionException(emptyMessage);
        }
        Path p = Paths.get(pathStr);
        if (!Files.isRegularFile(p)) {
            throw new ExecutionException("File does not exist: " + p);
        }
        return p;
    }

    @NotNull
    private static Path requireDir(@NotNull String pathStr, @NotNull String emptyMessage)
            throws ExecutionException {
        // Same rule as requireFile, but the path must be an existing directory.
        if (pathStr.isBlank()) {
            throw new ExecutionException(emptyMessage);
        }
        Path p = Paths.get(pathStr);
        if (!Files.isDirectory(p)) {
            throw new ExecutionException("Directory does not exist: " + p);
        }
        return p;
    }

    /**
     * Runtime-aware jar resolver — tries the custom override path first, then
     * the registered runtime referenced by {@code cfg.getRuntimeId()} or the
     * default server runtime, and only falls back to showing the not-found
     * dialog as a last resort.
     */
    @Nullable
    static Path resolveServerJarWithUi(@Nullable Project project,
                                       @NotNull AussomServerRunConfiguration cfg) {
        // A custom jar path is used only if it points to an existing regular file. Otherwise the
        // registry is tried next, with no error for the bad custom path.
        String custom = cfg.getCustomJarPath();
        if (!custom.isBlank()) {
            Path p = Paths.get(custom);
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        AussomRuntimeRegistry reg = AussomRuntimeRegistry.getInstance();
        // A blank runtime id skips the lookup by id. If the id is blank or the lookup gives null,
        // the default server runtime is used instead.
        AussomRuntime r = cfg.getRuntimeId().isBlank() ? null : reg.getById(cfg.getRuntimeId());
        if (r == null) {
            r = reg.getDefaultRuntime(ServerRuntimeKind.INSTANCE);
        }
        if (r == null) {
            // The dialog runs through invokeAndWait, which blocks this thread until the user
            // chooses. The AtomicReference carries the choice out of the lambda, and a cancelled
            // dialog leaves it null.
            final AtomicReference<AussomRuntime> picked = new AtomicReference<>();
            ApplicationManager.getApplication().invokeAndWait(() ->
                    picked.set(AussomRuntimeUi.showNotFoundDialog(project, ServerRuntimeKind.INSTANCE)));
            r = picked.get();
            if (r == null) {
                return null;
            }
        }
        // Version check: runtime below kind minimum + not accepted → warn dialog.
        if (!AussomRuntimeVersion.isAtLeast(r.version(), r.kind().minVersion()) && !r.accepted()) {
            final AtomicReference<Boolean> proceed = new AtomicReference<>(Boolean.FALSE);
            final AussomRuntime captured = r;
            ApplicationManager.getApplication().invokeAndWait(() ->
                    proceed.set(AussomRuntimeUi.showVersionMismatch(project, captured)));
            if (!Boolean.TRUE.equals(proceed.get())) {
                return null;
            }
            // Re-read the entry from the registry after the dialog.
            r = reg.getById(r.id());
        }
        // Covers the re-read above, which can give null if the entry is no longer in the registry.
        if (r == null) {
            return null;
        }
        // The runtime's executable path must be an existing regular file. Otherwise null is
        // returned, and startProcess then reports that no jar was selected.
        Path jar = Paths.get(r.executablePath());
        return Files.isRegularFile(jar) ? jar : null;
    }
}
