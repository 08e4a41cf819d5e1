// Part of the host example that drives the plugin through the IntelliJ stand-in, written for this project.
package hostexample;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.lsp.api.LspServerDescriptor;
import com.intellij.platform.lsp.api.LspServerSupportProvider;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The host example: does the host's part for the plugin on the class path and nothing more. It
 * loads the plugin's META-INF/plugin.xml, creates the registered extensions through the stand-in
 * and drives them, one subcommand per job; dialogs and file choosers are answered on the console
 * (see {@link User}).
 */
public final class HostExample {

    private static final String USAGE = """
            Usage: HostExample <command> [--answer TEXT]... [--choose PATH]...
              open <file>               file type, PSI and each token with its colour keys
              lsp <file> [--at L:C]     the language server: its diagnostics and a hover (default: first name)
              runtimes                  Settings > Runtimes: Detect, Add (the chooser picks --choose), Validate, Apply
              run <file>                a CLI run configuration made from the file, then Run
              debug <file> [--stop-on-entry]   the same configuration under Debug (stop on entry ticked)
              attach <file> --port P    the same configuration in attach mode to localhost:P, under Debug
              debug-file <file>         the Debug Aussom File action on the file
              server-open <folder>      open the folder as a project: the server run configurations it gets
              server-create <folder>    the Aussom Server: Create Run Configuration action
              server-config <file>      the run configurations made from the file (right-click)
              server-run <path>         Run of the server configuration (folder: the selected one, file: made from it)
              server-debug <path> [--scheduled FILE] [--stop-on-entry]
                                        the same under Debug (stop on entry ticked); FILE's @Scheduled icons clicked
              settings                  the settings pages and run configuration editors in a window
            --answer TEXT answers the next dialog with the first button starting with TEXT,
            --choose PATH the next file chooser; unanswered dialogs take their default button,
            unanswered choosers are cancelled. Server runs go on until Enter (or the end of the input).""";
    private static final long LSP_TIMEOUT_SECONDS = 60;

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /**
     * Runs one subcommand and returns its exit code.
     */
    public static int run(String... args) throws Exception {
        List<String> rest = new ArrayList<>();
        String at = null;
        String port = null;
        String scheduled = null;
        boolean stopOnEntry = false;
        User.ANSWERS.clear();
        User.CHOICES.clear();
        User.inWindow = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--answer" -> User.ANSWERS.add(args[++i]);
                case "--choose" -> User.CHOICES.add(args[++i]);
                case "--at" -> at = args[++i];
                case "--port" -> port = args[++i];
                case "--scheduled" -> scheduled = args[++i];
                case "--stop-on-entry" -> stopOnEntry = true;
                default -> rest.add(args[i]);
            }
        }
        String command = rest.isEmpty() ? "" : rest.get(0);
        boolean needsFile = !List.of("runtimes", "settings").contains(command);
        if (!List.of("open", "lsp", "runtimes", "run", "debug", "attach", "debug-file", "server-open", "server-create",
                "server-config", "server-run", "server-debug", "settings").contains(command)
                || needsFile != (rest.size() == 2) || command.equals("attach") == (port == null)) {
            System.out.println(USAGE);
            return 2;
        }
        Plugin plugin = Plugin.load();
        Path file = needsFile ? Path.of(rest.get(1)).toAbsolutePath().normalize() : null;
        Path folder = file == null ? Path.of("").toAbsolutePath() : file;
        if (file != null && !Files.isDirectory(file)) {
            // The IDE has the whole server project open around a file in it: the outermost folder
            // above the file that the plugin's server-project detection accepts, else its folder.
            folder = file.getParent();
            for (Path d = folder; d != null; d = d.getParent()) {
                if (serverProject(d)) folder = d;
            }
        }
        Project project = openProject(plugin, folder);
        try {
            return switch (command) {
                case "open" -> open(plugin, project, file);
                case "lsp" -> lsp(plugin, project, file, at);
                case "runtimes" -> runtimes(plugin);
                case "run" -> runFile(plugin, project, file);
                case "debug" -> DebugJobs.debug(plugin, project, file, stopOnEntry);
                case "attach" -> DebugJobs.attach(plugin, project, file, port);
                case "debug-file" -> DebugJobs.debugFile(plugin, project, file);
                case "server-open" -> DebugJobs.serverOpen(plugin, project);
                case "server-create" -> DebugJobs.serverCreate(plugin, project);
                case "server-config" -> DebugJobs.serverConfigs(plugin, project, file);
                case "server-run" -> DebugJobs.server(plugin, project, file, DefaultRunExecutor.getRunExecutorInstance(), null, false);
                case "server-debug" -> DebugJobs.server(plugin, project, file, DefaultDebugExecutor.getDebugExecutorInstance(),
                        scheduled == null ? null : Path.of(scheduled).toAbsolutePath().normalize(), stopOnEntry);
                default -> settings(plugin, project);
            };
        } finally {
            project.dispose();
        }
    }

    /** True when the plugin's AussomServerProjectDetector accepts the folder as a server project. */
    private static boolean serverProject(Path folder) throws Exception {
        Class<?> detector = Class.forName("com.jalsalix.aussomintellijplugin.server.AussomServerProjectDetector");
        return detector.getMethod("findInRoot", Path.class).invoke(detector.getConstructor().newInstance(), folder) != null;
    }

    private static Project openProject(Plugin plugin, Path folder) {
        Project project = new Project(String.valueOf(folder.getFileName()), folder);
        // Each background post-startup activity runs right away, one after another, on the calling
        // thread, and the project is returned only after all of them finish. IntelliJ runs these
        // activities on a background thread some time after the project opens, so there a command
        // could start before they are done.
        for (Object activity : plugin.instances("com.intellij.backgroundPostStartupActivity")) {
            ((StartupActivity) activity).runActivity(project);
        }
        // What the activities left for the UI thread is done before the user goes on.
        ApplicationManager.getApplication().invokeAndWait(() -> { });
        return project;
    }

    // ===== open: file type, PSI, highlighting ==============================

    private static int open(Plugin plugin, Project project, Path path) {
        VirtualFile file = new VirtualFile(path);
        if (!(plugin.fileType(file.getExtension()) instanceof LanguageFileType type)) {
            System.out.println("No file type for " + file.getName());
            return 1;
        }
        System.out.println("File type: " + type.getName() + " (" + type.getDescription() + "), language "
                + type.getLanguage().getID() + ", icon " + (type.getIcon() == null ? "missing" : "loaded"));
        String text = FileDocumentManager.getInstance().getDocument(file).getText();
        EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file));
        PsiFile psi = parse(plugin, project, file, text);
        System.out.println("PSI: " + psi + ", " + psi.getTextRange().getEndOffset() + " chars");
        for (Token t : tokens(plugin, type, text)) {
            System.out.printf("%5s  %-16s %-28s %s%n", t.position(text), t.type(), quote(t.text(text)),
                    t.keys().length == 0 ? "-" : Arrays.stream(t.keys()).map(TextAttributesKey::getExternalName)
                            .collect(Collectors.joining(",")));
        }
        return 0;
    }

    /**
     * The file's PSI: parsed by its language's parser, or plain text for a file of no plugin type.
     */
    static PsiFile parse(Plugin plugin, Project project, VirtualFile file, String text) {
        if (!(plugin.fileType(file.getExtension()) instanceof LanguageFileType type)) {
            return new PlainTextFile(project, file, text);
        }
        ParserDefinition definition = (ParserDefinition) plugin.forLanguage("com.intellij.lang.parserDefinition",
                type.getLanguage().getID());
        PsiBuilder builder = new PsiBuilder(definition.createLexer(project), text,
                TokenSet.create(TokenType.WHITE_SPACE), definition.getCommentTokens());
        ASTNode root = definition.createParser(project).parse(definition.getFileNodeType(), builder);
        System.out.println("Parsed: " + root.getElementType() + " node with " + root.getChildren().size() + " tokens");
        return definition.createFile(new FileViewProvider(project, file, text));
    }

    /**
     * A file the host knows only as text.
     */
    private record PlainTextFile(Project project, VirtualFile file, String text) implements PsiFile {
        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public VirtualFile getVirtualFile() {
            return file;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public FileType getFileType() {
            // The file type is null here, unlike IntelliJ, where a plain text PSI file reports the
            // plain text file type.
            return null;
        }

        @Override
        public PsiFile getContainingFile() {
            return this;
        }

        @Override
        public TextRange getTextRange() {
            return new TextRange(0, text.length());
        }
    }

    /**
     * A token of the highlighting lexer (whitespace left out) with its colour keys.
     */
    record Token(int start, int end, IElementType type, TextAttributesKey[] keys) {
        String text(String all) {
            return all.substring(start, end);
        }

        String position(String all) {
            String before = all.substring(0, start);
            return (before.split("\n", -1).length) + ":" + (start - before.lastIndexOf('\n'));
        }
    }

    static List<Token> tokens(Plugin plugin, LanguageFileType type, String text) {
        SyntaxHighlighterBase highlighter = (SyntaxHighlighterBase) plugin.forLanguage(
                "com.intellij.lang.syntaxHighlighter", type.getLanguage().getID());
        Lexer lexer = highlighter.getHighlightingLexer();
        List<Token> out = new ArrayList<>();
        for (lexer.start(text, 0, text.length(), 0); lexer.getTokenType() != null; lexer.advance()) {
            if (lexer.getTokenType() != TokenType.WHITE_SPACE) {
                out.add(new Token(lexer.getTokenStart(), lexer.getTokenEnd(), lexer.getTokenType(),
                        highlighter.getTokenHighlights(lexer.getTokenType())));
            }
        }
        return out;
    }

    private static String quote(String s) {
        String one = s.replace("\n", "\\n");
        return "'" + (one.length() > 24 ? one.substring(0, 21) + "..." : one) + "'";
    }

    // ===== lsp: the language server ========================================

    private static int lsp(Plugin plugin, Project project, Path path, String at) throws Exception {
        VirtualFile file = new VirtualFile(path);
        String text = FileDocumentManager.getInstance().getDocument(file).getText();
        LspHost host = new LspHost(project);
        for (Object provider : plugin.instances("com.intellij.platform.lsp.serverSupportProvider")) {
            ((LspServerSupportProvider) provider).fileOpened(project, file, host);
        }
        if (host.server == null) {
            System.out.println("No language server running for " + file.getName());
            host.stop();
            return 1;
        }
        try {
            String uri = path.toUri().toString();
            host.server.getTextDocumentService().didOpen(
                    new DidOpenTextDocumentParams(new TextDocumentItem(uri, "aussom", 1, text)));
            List<Diagnostic> diagnostics = host.diagnostics.get(LSP_TIMEOUT_SECONDS, TimeUnit.SECONDS).getDiagnostics();
            System.out.println("Diagnostics: " + diagnostics.size());
            for (Diagnostic d : diagnostics) {
                System.out.println("  " + (d.getRange().getStart().getLine() + 1) + ":"
                        + (d.getRange().getStart().getCharacter() + 1) + " " + d.getSeverity() + " " + d.getMessage());
            }
            String[] lc = (at == null ? firstName(plugin, file, text) : at).split(":");
            Position position = new Position(Integer.parseInt(lc[0]) - 1, Integer.parseInt(lc[1]) - 1);
            Hover hover = host.server.getTextDocumentService().hover(new HoverParams(new TextDocumentIdentifier(uri),
                    position)).get(LSP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            System.out.println("Hover at " + (position.getLine() + 1) + ":" + (position.getCharacter() + 1) + ":");
            System.out.println(hover == null ? "(none)" : hover.getContents().isRight()
                    ? hover.getContents().getRight().getValue()
                    : hover.getContents().getLeft().stream()
                    .map(e -> e.isLeft() ? e.getLeft() : e.getRight().getValue()).collect(Collectors.joining("\n")));
            return 0;
        } finally {
            host.stop();
        }
    }

    /**
     * The start (line:column) of the first token the highlighter leaves uncoloured that is a name.
     */
    private static String firstName(Plugin plugin, VirtualFile file, String text) {
        for (Token t : tokens(plugin, (LanguageFileType) plugin.fileType(file.getExtension()), text)) {
            if (t.keys().length == 0 && t.text(text).matches("[A-Za-z_]\\w*")) {
                return t.position(text);
            }
        }
        return "1:1";
    }

    /**
     * The host's side of the platform LSP API: starts a described server once, speaks LSP to it
     * over its standard input and output.
     */
    private static final class LspHost implements LspServerSupportProvider.LspServerStarter, LanguageClient {

        private final Project project;
        private final CompletableFuture<PublishDiagnosticsParams> diagnostics = new CompletableFuture<>();
        private LanguageServer server;
        private Process process;

        LspHost(Project project) {
            this.project = project;
        }

        @Override
        public void ensureServerStarted(LspServerDescriptor descriptor) {
            if (server != null) {
                return;
            }
            try {
                GeneralCommandLine commandLine = descriptor.createCommandLine();
                System.out.println("Starting language server " + descriptor.getPresentableName() + ": "
                        + commandLine.getCommandLineString());
                process = commandLine.createProcess();
                Thread.ofVirtual().start(() -> {
                    try {
                        process.getErrorStream().transferTo(System.err);
                    } catch (java.io.IOException ignored) {
                        // The server ended.
                    }
                });
                Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(this,
                        process.getInputStream(), process.getOutputStream());
                launcher.startListening();
                server = launcher.getRemoteProxy();
                InitializeParams params = new InitializeParams();
                params.setProcessId((int) ProcessHandle.current().pid());
                String root = project.getBasePath().toUri().toString();
                params.setWorkspaceFolders(List.of(new WorkspaceFolder(root, project.getName())));
                params.setCapabilities(new ClientCapabilities());
                InitializeResult result = server.initialize(params).get(LSP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                server.initialized(new InitializedParams());
                System.out.println("Initialized: " + (result.getServerInfo() == null ? "server"
                        : result.getServerInfo().getName() + " " + result.getServerInfo().getVersion()));
            } catch (Exception e) {
                User.tell("error", "Language server " + descriptor.getPresentableName(), "cannot start: " + e);
                server = null;
            }
        }

        void stop() throws InterruptedException {
            if (process == null) {
                return;
            }
            try {
                if (server != null) {
                    server.shutdown().get(10, TimeUnit.SECONDS);
                    server.exit();
                }
            } catch (Exception e) {
                System.out.println("Shutdown: " + e);
            }
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy();
            }
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams params) {
            diagnostics.complete(params);
        }

        @Override
        public void telemetryEvent(Object object) {
        }

        /**
         * Takes the server's registrations (such as its file watchers); the host example watches no files.
         */
        @Override
        public CompletableFuture<Void> registerCapability(RegistrationParams params) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void showMessage(MessageParams params) {
            System.out.println("[server] " + params.getMessage());
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
            System.out.println("[server] " + params.getMessage());
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void logMessage(MessageParams params) {
            System.err.println("[server log] " + params.getMessage());
        }
    }

    // ===== runtimes: the Runtimes settings page ============================

    private static int runtimes(Plugin plugin) throws ConfigurationException {
        Configurable page = page(plugin, "Runtimes");
        JComponent panel = page.createComponent();
        page.reset();
        click(panel, "Detect");
        click(panel, "Add");
        JTable table = find(panel, JTable.class);
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
            click(panel, "Validate");
        }
        System.out.println(describeTable(table));
        if (page.isModified()) {
            page.apply();
            System.out.println("Applied.");
        }
        return 0;
    }

    private static Configurable page(Plugin plugin, String name) {
        for (Object page : plugin.instances("com.intellij.applicationConfigurable")) {
            if (((Configurable) page).getDisplayName().equals(name)) {
                return (Configurable) page;
            }
        }
        throw new IllegalStateException("No settings page " + name);
    }

    static void click(Component root, String text) {
        System.out.println("[user] clicks " + text);
        find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick(0);
    }

    private static <T extends Component> T find(Component root, Class<T> type) {
        return find(root, type, c -> true);
    }

    static <T extends Component> T find(Component root, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ===== run: a CLI run configuration from a file ========================

    private static int runFile(Plugin plugin, Project project, Path path) throws Exception {
        RunnerAndConfigurationSettings settings = produce(plugin, project, path, null);
        return settings == null ? 1 : execute(settings, DefaultRunExecutor.getRunExecutorInstance());
    }

    /**
     * The run configuration the producers make from the file (of the type, when one is named),
     * added to the project and selected; null when none is made.
     */
    static RunnerAndConfigurationSettings produce(Plugin plugin, Project project, Path path, String typeName) {
        VirtualFile file = new VirtualFile(path);
        RunnerAndConfigurationSettings settings = fromContext(plugin, project, file).filter(s -> typeName == null
                || s.getConfiguration().getFactory().getType().getDisplayName().equals(typeName)).findFirst().orElse(null);
        if (settings == null) {
            System.out.println("No run configuration for " + file.getName());
            return null;
        }
        RunConfiguration configuration = settings.getConfiguration();
        System.out.println("Run configuration: " + configuration.getName() + " ("
                + configuration.getFactory().getType().getDisplayName() + ")");
        RunManager.getInstance(project).addConfiguration(settings);
        RunManager.getInstance(project).setSelectedConfiguration(settings);
        return settings;
    }

    /**
     * The run configurations the producers make from the file, each producer asked only when the
     * stream reaches it.
     */
    static Stream<RunnerAndConfigurationSettings> fromContext(Plugin plugin, Project project, VirtualFile file) {
        ConfigurationContext context = new ConfigurationContext(
                parse(plugin, project, file, FileDocumentManager.getInstance().getDocument(file).getText()));
        return plugin.instances("com.intellij.runConfigurationProducer").stream()
                .map(p -> ((LazyRunConfigurationProducer<?>) p).createConfigurationFromContext(context))
                .filter(Objects::nonNull);
    }

    /**
     * Runs the configuration with the executor and waits for its end.
     */
    static int execute(RunnerAndConfigurationSettings settings, Executor executor) throws Exception {
        RunContentDescriptor content = ProgramRunnerUtil.executeConfiguration(settings, executor);
        return content == null ? 1 : finish(content);
    }

    static int finish(RunContentDescriptor content) throws InterruptedException {
        int code = content.getProcessHandler().waitFor();
        System.out.println("Process finished with exit code " + code);
        return code;
    }

    // ===== settings: pages and editors in a window =========================

    private static int settings(Plugin plugin, Project project) throws Exception {
        Map<String, JComponent> pages = new LinkedHashMap<>();
        List<Apply> applies = new ArrayList<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (Plugin.Extension x : plugin.extensions("com.intellij.applicationConfigurable")) {
            names.put(x.attributes().get("id"), x.attributes().get("displayName"));
            String parent = names.get(x.attributes().get("parentId"));
            Configurable page = (Configurable) x.instance();
            JComponent component = page.createComponent();
            page.reset();
            pages.put("Settings: " + (parent == null ? "" : parent + " > ") + page.getDisplayName(), component);
            applies.add(() -> {
                if (page.isModified()) {
                    page.apply();
                }
            });
        }
        for (Object t : plugin.instances("com.intellij.configurationType")) {
            ConfigurationType type = (ConfigurationType) t;
            RunConfiguration configuration = RunManager.getInstance(project)
                    .createConfiguration(type.getDisplayName(), type.getConfigurationFactories()[0]).getConfiguration();
            SettingsEditor<RunConfiguration> editor = openEditor(configuration);
            pages.put("Run configuration: " + type.getDisplayName(), editor.getComponent());
            applies.add(() -> editor.applyTo(configuration));
        }
        if (!User.canShowWindows()) {
            pages.forEach((title, component) -> {
                System.out.println("== " + title);
                describe(component);
            });
            return 0;
        }
        User.inWindow = true;
        CountDownLatch closed = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            JTabbedPane tabs = new JTabbedPane();
            pages.forEach(tabs::addTab);
            JButton apply = new JButton("Apply");
            apply.addActionListener(e -> {
                try {
                    for (Apply a : applies) {
                        a.run();
                    }
                    System.out.println("Applied.");
                } catch (ConfigurationException ex) {
                    User.tell("error", "Apply", ex.getMessage());
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(apply);
            JFrame frame = new JFrame("Aussom plugin: settings and run configuration editors");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(tabs, BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    closed.countDown();
                }
            });
            frame.pack();
            frame.setVisible(true);
        });
        closed.await();
        return 0;
    }

    /**
     * The configuration's editor, filled from it.
     */
    @SuppressWarnings("unchecked")
    static SettingsEditor<RunConfiguration> openEditor(RunConfiguration configuration) {
        SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>) configuration.getConfigurationEditor();
        editor.resetFrom(configuration);
        return editor;
    }

    /**
     * Applies one page or editor.
     */
    private interface Apply {
        void run() throws ConfigurationException;
    }

    /**
     * Prints what a user sees of a form: labels, buttons, boxes, fields and tables, one a line;
     * "(off)" marks disabled ones.
     */
    static void describe(Component c) {
        String line = null;
        if (c instanceof JLabel l && !l.getText().isBlank()) {
            line = l.getText();
        } else if (c instanceof JToggleButton b) {
            line = (b.isSelected() ? "[x] " : "[ ] ") + b.getText();
        } else if (c instanceof AbstractButton b && !b.getText().isBlank()) {
            line = "[" + b.getText().replaceAll("<[^>]*>", "") + "]";
        } else if (c instanceof JComboBox<?> box) {
            line = "choice: " + box.getSelectedItem();
        } else if (c instanceof JTable table) {
            line = describeTable(table);
        } else if (c instanceof JTextComponent t) {
            try {
                line = "text: \"" + t.getDocument().getText(0, t.getDocument().getLength()).strip().replaceAll("\\s+", " ") + "\"";
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (line != null) {
            System.out.println("  " + line + (c.isEnabled() ? "" : " (off)"));
        } else if (c instanceof Container container && !(c instanceof AbstractButton)) {
            for (Component child : container.getComponents()) {
                describe(child);
            }
        }
    }

    private static String describeTable(JTable table) {
        StringBuilder out = new StringBuilder("table:");
        for (int row = -1; row < table.getRowCount(); row++) {
            List<String> cells = new ArrayList<>();
            for (int col = 0; col < table.getColumnCount(); col++) {
                cells.add(row < 0 ? table.getColumnName(col) : String.valueOf(table.getValueAt(row, col)));
            }
            out.append("\n    ").append(String.join(" | ", cells));
        }
        return out.toString();
    }
}
