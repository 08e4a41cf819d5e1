/*
 * Implements the LSP server around one WorkspaceIndex, which the text-document and workspace
 * services share, and drives that index through the protocol lifecycle. connect passes the client
 * proxy to both services. initialize resolves the workspace root, applies the client's aussom
 * options and replies with the capability set. initialized indexes the standard library, asks the
 * client to watch Aussom source files and starts background indexing. shutdown sets the flag and
 * stops both services, and exit runs a replaceable callback so the host decides how the process
 * ends.
 */
package com.jalsalix.aussomlsp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;
import com.jalsalix.aussomlsp.providers.SemanticTokensProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions;
import org.eclipse.lsp4j.FileSystemWatcher;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.InlayHintRegistrationOptions;
import org.eclipse.lsp4j.Registration;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Top-level Aussom Language Server Protocol server implementation.
 *
 * <p>Provides document sync, completion, hover, definition, references,
 * formatting, symbols, signature help, code actions, inlay hints and
 * semantic tokens.
 */
public class AussomLanguageServer implements LanguageServer, LanguageClientAware {

    private static final Logger LOG = Logger.getLogger(AussomLanguageServer.class.getName());

    /**
     * Remote client proxy; it stays null until connect runs, and initialized uses it to register
     * the file watcher.
     */
    private LanguageClient client;
    private final WorkspaceIndex workspaceIndex;
    private final AussomTextDocumentService textDocumentService;
    private final AussomWorkspaceService workspaceService;
    /**
     * Volatile so the value set by shutdown is seen by exit and isShutdownRequested on any thread.
     */
    private volatile boolean shutdown = false;

    /**
     * Callback fired from {@link #exit()} so callers can react to the client's
     * exit notification.
     */
    private volatile Runnable onExit = () -> {};

    /**
     * Both services receive this one index object, so all three share a single index state.
     */
    public AussomLanguageServer() {
        this.workspaceIndex = new WorkspaceIndex();
        this.textDocumentService = new AussomTextDocumentService(workspaceIndex);
        this.workspaceService = new AussomWorkspaceService(workspaceIndex);
    }

    /**
     * Toggles whether {@link WorkspaceIndex} searches module paths during
     * indexing.
     */
    public void setSearchModulePaths(boolean searchModulePaths) {
        this.workspaceIndex.setSearchModulePaths(searchModulePaths);
    }

    /**
     * When true, the workspace index only indexes the base standard library.
     */
    public void setBaseStdlibOnly(boolean baseStdlibOnly) {
        // initialize can also set this from initializationOptions; whichever call runs later
        // decides the index setting.
        this.workspaceIndex.setBaseStdlibOnly(baseStdlibOnly);
    }

    public WorkspaceIndex getWorkspaceIndex() {
        return workspaceIndex;
    }

    // ── LanguageClientAware ─────────────────────────────────────────

    @Override
    public void connect(LanguageClient client) {
        LOG.fine("Connecting language client");
        // Stored here and also passed to both services, so all three use the same client proxy.
        this.client = client;
        textDocumentService.setClient(client);
        workspaceService.setClient(client);
    }

    // ── LanguageServer ──────────────────────────────────────────────

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        String rootUri = resolveRootUri(params);
        LOG.info("initialize — workspaceRoot=" + rootUri);

        // Options are applied during initialize, which comes before initialized, so a client's
        // baseStdlibOnly value is already set when the standard library is indexed.
        applyInitializationOptions(params.getInitializationOptions());

        ServerCapabilities caps = buildCapabilities();
        ServerInfo serverInfo = new ServerInfo("aussom-lsp", "1.0-SNAPSHOT");

        // With no workspace folders and no legacy rootUri, no root is passed on, but the server
        // still initializes and returns capabilities.
        if (rootUri != null) {
            textDocumentService.setWorkspaceRoot(rootUri);
            workspaceService.setWorkspaceRoot(rootUri);
            workspaceIndex.setWorkspaceRoot(rootUri);
        }

        LOG.fine("Returning capabilities: " + caps);
        return CompletableFuture.completedFuture(new InitializeResult(caps, serverInfo));
    }

    /**
     * Reads the {@code aussom} subobject from the LSP {@code initializationOptions}.
     * Currently honors {@code baseStdlibOnly}; unknown keys are ignored.
     */
    private void applyInitializationOptions(Object initOptions) {
        // Null means the client sent no options, and nothing changes.
        if (initOptions == null) return;
        try {
            // Only a Gson JsonObject is read; an options value of any other type is skipped
            // without a log entry.
            if (initOptions instanceof JsonObject root) {
                JsonElement aussomEl = root.get("aussom");
                if (aussomEl != null && aussomEl.isJsonObject()) {
                    JsonObject aussom = aussomEl.getAsJsonObject();

                    JsonElement baseOnly = aussom.get("baseStdlibOnly");
                    // Only a JSON boolean is accepted, so a string "true" or a number leaves the
                    // index setting unchanged.
                    if (baseOnly != null && baseOnly.isJsonPrimitive() && baseOnly.getAsJsonPrimitive().isBoolean()) {
                        boolean v = baseOnly.getAsBoolean();
                        LOG.info("initializationOptions.aussom.baseStdlibOnly = " + v);
                        workspaceIndex.setBaseStdlibOnly(v);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while parsing options is logged and dropped, so initialize still returns
            // capabilities.
            LOG.log(Level.WARNING, "Failed to parse initializationOptions", e);
        }
    }

    /** Picks the first workspace folder, falling back to the legacy rootUri. */
    private String resolveRootUri(InitializeParams params) {
        List<WorkspaceFolder> folders = params.getWorkspaceFolders();
        if (folders != null && !folders.isEmpty()) {
            return folders.get(0).getUri();
        }
        @SuppressWarnings("deprecation")
        String legacyRoot = params.getRootUri();
        return legacyRoot;
    }

    @Override
    public void initialized(InitializedParams params) {
        LOG.info("initialized — server ready");

        // Index the Aussom standard library up-front.
        workspaceIndex.indexStandardLibrary();

        // Register a file watcher for *.aus and *.auss so on-disk edits (from
        // outside the editor) flow back into the workspace index.
        try {
            // Create | Change | Delete
            int kinds = 7;
            FileSystemWatcher ausWatcher = new FileSystemWatcher(Either.forLeft("**/*.aus"), kinds);
            FileSystemWatcher aussWatcher = new FileSystemWatcher(Either.forLeft("**/*.auss"), kinds);

            DidChangeWatchedFilesRegistrationOptions opts =
                    new DidChangeWatchedFilesRegistrationOptions(List.of(ausWatcher, aussWatcher));
            org.eclipse.lsp4j.Registration reg = new org.eclipse.lsp4j.Registration(
                    "aussom-file-watcher", "workspace/didChangeWatchedFiles", opts);
            // If connect never ran, client is null; the exception is caught below and only logged,
            // and background indexing still starts.
            client.registerCapability(new RegistrationParams(List.of(reg)));
            LOG.fine("Registered *.aus and *.auss file watchers");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to register file watcher", e);
        }

        // Kick off background indexing of workspace files.
        workspaceService.startBackgroundIndexing();
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        LOG.info("shutdown requested");
        // Set before the services stop, so a later exit logs cleanShutdown=true.
        this.shutdown = true;
        textDocumentService.shutdown();
        workspaceService.shutdown();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        LOG.info("exit notification received (cleanShutdown=" + shutdown + ")");
        // Read once into a local so that a concurrent setOnExit cannot swap the callback between
        // the null check and the call.
        Runnable cb = onExit;
        if (cb != null) {
            // An Exception thrown by the callback is logged and does not escape exit.
            try {
                cb.run();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "onExit callback threw", e);
            }
        }
    }

    public void setOnExit(Runnable onExit) {
        // Null is replaced by a no-op, so onExit is never null after this call.
        this.onExit = onExit != null ? onExit : () -> {};
    }

    /** Returns true once {@link #shutdown()} has been observed by this server. */
    public boolean isShutdownRequested() {
        // The standalone launcher maps true to exit code 0 and false to 1.
        return shutdown;
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    // ── Capability declaration ──────────────────────────────────────

    private ServerCapabilities buildCapabilities() {
        ServerCapabilities caps = new ServerCapabilities();

        // Incremental document sync.
        caps.setTextDocumentSync(TextDocumentSyncKind.Incremental);

        // textDocument/completion
        CompletionOptions completionOptions = new CompletionOptions();
        // Typing . or : asks the client to request completion, which covers member access after
        // either character.
        completionOptions.setTriggerCharacters(Arrays.asList(".", ":"));
        // Items may be sent partly filled and completed later through completionItem/resolve.
        completionOptions.setResolveProvider(true);
        caps.setCompletionProvider(completionOptions);

        // textDocument/hover
        caps.setHoverProvider(Either.forLeft(true));

        // textDocument/definition + textDocument/references
        caps.setDefinitionProvider(Either.forLeft(true));
        caps.setReferencesProvider(Either.forLeft(true));

        // textDocument/formatting + textDocument/rangeFormatting
        caps.setDocumentFormattingProvider(Either.forLeft(true));
        caps.setDocumentRangeFormattingProvider(Either.forLeft(true));

        // Outline, workspace symbols, signature help, code actions, inlay hints.
        caps.setDocumentSymbolProvider(Either.forLeft(true));
        caps.setWorkspaceSymbolProvider(Either.forLeft(true));

        SignatureHelpOptions sigHelpOptions = new SignatureHelpOptions();
        // Signature help opens at ( and is requested again at each , between arguments.
        sigHelpOptions.setTriggerCharacters(Arrays.asList("(", ","));
        caps.setSignatureHelpProvider(sigHelpOptions);

        caps.setCodeActionProvider(Either.forLeft(true));

        InlayHintRegistrationOptions inlayHintOptions = new InlayHintRegistrationOptions();
        // Inlay hints are sent complete, so clients are told no resolve request is supported.
        inlayHintOptions.setResolveProvider(false);
        caps.setInlayHintProvider(Either.forRight(inlayHintOptions));

        // Semantic tokens (type-aware syntax highlighting).
        SemanticTokensWithRegistrationOptions semanticOpts = new SemanticTokensWithRegistrationOptions();
        // The client decodes token type and modifier indexes against this legend, so it has to
        // match what SemanticTokensProvider emits.
        semanticOpts.setLegend(SemanticTokensProvider.getLegend());
        semanticOpts.setFull(Either.forLeft(true));
        // Only whole-document tokens are advertised; range requests are not offered.
        semanticOpts.setRange(false);
        caps.setSemanticTokensProvider(semanticOpts);

        return caps;
    }

}
