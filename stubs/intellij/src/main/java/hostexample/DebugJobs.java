// Part of the host example that drives the plugin through the IntelliJ stand-in, written for this project.
package hostexample;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * The host example's debug jobs (a CLI configuration under Debug, in attach mode, the Debug Aussom
 * File action) and its Aussom Server jobs (project detection and its configurations, Run and Debug
 * of a server configuration, the @Scheduled gutter icons).
 */
final class DebugJobs {

    private static final String SERVER_TYPE = "Aussom Server";
    /** The stop-on-entry box of both run configuration editors. */
    private static final String PAUSE = "Pause at the first executable line (Debug only)";

    private DebugJobs() {
    }

    // ===== debug, attach, debug-file: CLI debug sessions ===================

    static int debug(Plugin plugin, Project project, Path path, boolean stopOnEntry) throws Exception {
        RunnerAndConfigurationSettings settings = HostExample.produce(plugin, project, path, null);
        if (settings == null) {
            return 1;
        }
        if (stopOnEntry) {
            edit(settings.getConfiguration(), form -> HostExample.click(form, PAUSE));
        }
        return HostExample.execute(settings, DefaultDebugExecutor.getDebugExecutorInstance());
    }

    static int attach(Plugin plugin, Project project, Path path, String port) throws Exception {
        RunnerAndConfigurationSettings settings = HostExample.produce(plugin, project, path, null);
        if (settings == null) {
            return 1;
        }
        edit(settings.getConfiguration(), form -> {
            HostExample.click(form, "Attach");
            type(form, "Attach host:", "localhost");
            type(form, "Attach port:", port);
        });
        return HostExample.execute(settings, DefaultDebugExecutor.getDebugExecutorInstance());
    }

    static int debugFile(Plugin plugin, Project project, Path path) throws InterruptedException {
        System.out.println("[user] right-clicks " + path.getFileName() + ", Debug Aussom File");
        AnAction action = plugin.actions.get("Aussom.DebugCurrentFile");
        if (!action.performIfEnabled(new AnActionEvent(project, Map.of(CommonDataKeys.VIRTUAL_FILE, new VirtualFile(path))))) {
            System.out.println("Debug Aussom File is not offered for " + path.getFileName());
            return 1;
        }
        List<RunContentDescriptor> shown = RunContentManager.getInstance(project).getAllDescriptors();
        return shown.isEmpty() ? 1 : HostExample.finish(shown.get(shown.size() - 1));
    }

    /**
     * The user opens the configuration's editor, changes the form and applies it.
     */
    private static void edit(RunConfiguration configuration, Consumer<JComponent> user) throws ConfigurationException {
        SettingsEditor<RunConfiguration> editor = HostExample.openEditor(configuration);
        user.accept(editor.getComponent());
        editor.applyTo(configuration);
    }

    /**
     * Types the text into the field that follows the label.
     */
    private static void type(Component form, String label, String text) {
        System.out.println("[user] types " + label + " " + text);
        JLabel l = HostExample.find(form, JLabel.class, c -> label.equals(c.getText()));
        Container row = l.getParent();
        for (int i = 0; i < row.getComponentCount(); i++) {
            if (row.getComponent(i) == l) {
                HostExample.find(row.getComponent(i + 1), JTextComponent.class, c -> true).setText(text);
            }
        }
    }

    // ===== server-open, server-create, server-config: configurations =======

    static int serverOpen(Plugin plugin, Project project) throws ConfigurationException {
        List<RunnerAndConfigurationSettings> all = RunManager.getInstance(project).getConfigurationSettingsList(serverType(plugin));
        System.out.println("Aussom Server run configurations: " + all.size());
        for (RunnerAndConfigurationSettings s : all) {
            show(s.getConfiguration());
        }
        RunnerAndConfigurationSettings selected = RunManager.getInstance(project).getSelectedConfiguration();
        System.out.println("Selected: " + (selected == null ? "none" : selected.getConfiguration().getName()));
        return 0;
    }

    static int serverCreate(Plugin plugin, Project project) throws ConfigurationException {
        System.out.println("[user] clicks Tools, Aussom Server: Create Run Configuration");
        if (!plugin.actions.get("Aussom.Server.CreateRunConfiguration").performIfEnabled(new AnActionEvent(project, Map.of()))) {
            System.out.println("The action is disabled.");
        }
        ApplicationManager.getApplication().invokeAndWait(() -> { });
        return serverOpen(plugin, project);
    }

    static int serverConfigs(Plugin plugin, Project project, Path path) throws ConfigurationException {
        VirtualFile file = new VirtualFile(path);
        List<RunnerAndConfigurationSettings> made = HostExample.fromContext(plugin, project, file).toList();
        for (RunnerAndConfigurationSettings settings : made) {
            show(settings.getConfiguration());
        }
        System.out.println("Run configurations from " + file.getName() + ": " + made.size());
        return made.isEmpty() ? 1 : 0;
    }

    private static ConfigurationType serverType(Plugin plugin) {
        for (Object type : plugin.instances("com.intellij.configurationType")) {
            if (((ConfigurationType) type).getDisplayName().equals(SERVER_TYPE)) {
                return (ConfigurationType) type;
            }
        }
        throw new IllegalStateException("No configuration type " + SERVER_TYPE);
    }

    /**
     * Prints the configuration's name, type and editor form.
     */
    private static void show(RunConfiguration configuration) {
        System.out.println("== " + configuration.getName() + " (" + configuration.getFactory().getType().getDisplayName() + ")");
        HostExample.describe(HostExample.openEditor(configuration).getComponent());
    }

    // ===== server-run, server-debug ========================================

    /**
     * Runs the server configuration (a folder's selected one, else the one made from the file;
     * stop on entry ticked when asked) with the executor; in a debug session clicks the file's @Scheduled gutter icons; stops the run
     * on Enter.
     */
    static int server(Plugin plugin, Project project, Path path, Executor executor, Path scheduled, boolean stopOnEntry)
            throws Exception {
        RunnerAndConfigurationSettings settings = Files.isDirectory(path)
                ? RunManager.getInstance(project).getSelectedConfiguration()
                : HostExample.produce(plugin, project, path, SERVER_TYPE);
        if (settings == null) {
            System.out.println("No Aussom Server run configuration for " + path.getFileName());
            return 1;
        }
        if (stopOnEntry) {
            edit(settings.getConfiguration(), form -> HostExample.click(form, PAUSE));
        }
        RunContentDescriptor content = ProgramRunnerUtil.executeConfiguration(settings, executor);
        if (content == null) {
            return 1;
        }
        if (scheduled != null) {
            clickGutterIcons(plugin, project, scheduled);
        }
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.out.println("[user] clicks Stop");
        content.getProcessHandler().destroyProcess();
        int code = HostExample.finish(content);
        // Notifications are posted on the UI thread.
        ApplicationManager.getApplication().invokeAndWait(() -> { });
        return code;
    }

    private static void clickGutterIcons(Plugin plugin, Project project, Path path) {
        VirtualFile file = new VirtualFile(path);
        String text = FileDocumentManager.getInstance().getDocument(file).getText();
        PsiFile psi = HostExample.parse(plugin, project, file, text);
        LanguageFileType type = (LanguageFileType) plugin.fileType(file.getExtension());
        RunLineMarkerContributor contributor = (RunLineMarkerContributor) plugin.forLanguage(
                "com.intellij.runLineMarkerContributor", type.getLanguage().getID());
        for (HostExample.Token t : HostExample.tokens(plugin, type, text)) {
            PsiElement leaf = new Leaf(psi, new TextRange(t.start(), t.end()), t.text(text));
            RunLineMarkerContributor.Info info = contributor.getInfo(leaf);
            if (info != null) {
                System.out.println("Gutter icon at " + t.position(text) + ": " + info.tooltipProvider.fun(leaf));
                for (AnAction action : info.actions) {
                    System.out.println("[user] clicks " + action.getTemplateText());
                    action.performIfEnabled(new AnActionEvent(project, Map.of(CommonDataKeys.VIRTUAL_FILE, file)));
                }
            }
        }
    }

    /**
     * A token of a file as a PSI leaf.
     */
    private record Leaf(PsiFile file, TextRange range, String text) implements PsiElement {
        @Override
        public PsiFile getContainingFile() {
            return file;
        }

        @Override
        public TextRange getTextRange() {
            return range;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public Project getProject() {
            return file.getProject();
        }
    }
}
