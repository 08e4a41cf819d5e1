package com.jalsalix.aussomlsp;

import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;
import com.jalsalix.aussomlsp.providers.CodeActionProvider;
import com.jalsalix.aussomlsp.providers.CompletionProvider;
import com.jalsalix.aussomlsp.providers.DefinitionProvider;
import com.jalsalix.aussomlsp.providers.DiagnosticsProvider;
import com.jalsalix.aussomlsp.providers.FormattingProvider;
import com.jalsalix.aussomlsp.providers.HoverProvider;
import com.jalsalix.aussomlsp.providers.InlayHintProvider;
import com.jalsalix.aussomlsp.providers.ReferencesProvider;
import com.jalsalix.aussomlsp.providers.SemanticTokensProvider;
import com.jalsalix.aussomlsp.providers.SignatureHelpProvider;
import com.jalsalix.aussomlsp.providers.SymbolProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Implements LSP4J's {@link TextDocumentService} interface.
 *
 * This is the heart of the LSP server — it handles all document synchronization
 * (open/change/close/save) and all editor feature requests (completion,
 * hover, definition, diagnostics, etc.).
 *
 * ## Document Synchronization (Open/Change/Close/Save):
 *
 * <ol>
 *   <li><b>didOpen</b>: Store the document in {@link #openDocuments}, then immediately
 *       trigger a full analysis + diagnostics publication (no debounce on open).</li>
 *   <li><b>didChange</b>: Apply the incremental text edit to the stored content, then
 *       schedule (or reschedule) a debounced analysis run. This batches rapid keystrokes
 *       so we don't lex/parse on every character.</li>
 *   <li><b>didClose</b>: Remove from {@link #openDocuments} and publish empty diagnostics
 *       (clears the editor's error markers for that file).</li>
 *   <li><b>didSave</b>: Cancel any pending debounced analysis and analyze immediately.</li>
 * </ol>
 *
 * ## Debounce Strategy:
 *
 * Rather than a separate timer thread per document, we use a single
 * {@link ScheduledExecutorService} with per-URI Futures. On each {@code didChange}:
 *   - cancel the existing future for that URI (if any)
 *   - schedule a new analysis task after {@link #DEBOUNCE_MS}
 *
 * This means: the analysis runs only after the user pauses typing for 400ms.
 *
 * ## Concurrency:
 *
 * LSP feature handlers run on the {@code analysisExecutor} thread pool to avoid
 * blocking the JSON-RPC dispatcher thread.
 */
public class AussomTextDocumentService implements TextDocumentService {

    private static final Logger LOG = Logger.getLogger(AussomTextDocumentService.class.getName());

    /** Debounce interval: wait this long after last keystroke before analyzing. */
    private static final long DEBOUNCE_MS = 400L;

    // ---------------------------------------------------------------------------
    // Services

    private LanguageClient client;
    private String workspaceRoot;
    private final WorkspaceIndex workspaceIndex;

    // ---------------------------------------------------------------------------
    // Providers

    private final DiagnosticsProvider      diagnosticsProvider      = new DiagnosticsProvider();
    private final CompletionProvider       completionProvider       = new CompletionProvider();
    private final HoverProvider            hoverProvider            = new HoverProvider();
    private final DefinitionProvider       definitionProvider       = new DefinitionProvider();
    private final ReferencesProvider       referencesProvider       = new ReferencesProvider();
    private final FormattingProvider       formattingProvider       = new FormattingProvider();
    private final SymbolProvider           symbolProvider           = new SymbolProvider();
    private final SignatureHelpProvider    signatureHelpProvider    = new SignatureHelpProvider();
    private final CodeActionProvider       codeActionProvider       = new CodeActionProvider();
    private final InlayHintProvider        inlayHintProvider        = new InlayHintProvider();
    private final SemanticTokensProvider   semanticTokensProvider   = new SemanticTokensProvider();

    // ---------------------------------------------------------------------------
    // Document state

    /**
     * Raw text content of each open document, keyed by URI.
     * This is the source of truth for the editor view — we apply incremental
     * changes to this string rather than asking the editor for the full text.
     */
    private final Map<String, String> openDocuments = new ConcurrentHashMap<>();

    /**
     * Pending debounce futures, one per URI. When a didChange arrives:
     * - cancel the existing future (if non-null) to reset the timer
     * - store the new future for this URI
     */
    private final Map<String, ScheduledFuture<?>> pendingAnalysis = new ConcurrentHashMap<>();

    /** Thread pool for debounced analysis tasks. */
    private final ScheduledExecutorService debounceScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // There is a single daemon thread, so debounced tasks run one at a time in firing
                // order.
                Thread t = new Thread(r, "aussom-lsp-debounce"); t.setDaemon(true); return t;
            });

    /** Thread pool for analysis work (separate from LSP4J's internal pool). */
    private final ExecutorService analysisExecutor =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() - 1),
                    r -> { Thread t = new Thread(r, "aussom-lsp-analysis"); t.setDaemon(true); return t; });

    public AussomTextDocumentService(WorkspaceIndex workspaceIndex) {
        this.workspaceIndex = workspaceIndex;
    }

    public void setClient(LanguageClient client) {
        this.client = client;
    }

    public void setWorkspaceRoot(String workspaceRoot) {
        this.workspaceRoot = workspaceRoot;
    }

    /**
     * Stops the executor threads.
     */
    public void shutdown() {
        LOG.info("TextDocumentService shutting down");
        // shutdownNow interrupts running tasks and drops queued ones, so pending debounced
        // analyses never run.
        debounceScheduler.shutdownNow();
        analysisExecutor.shutdownNow();
    }

    // ---------------------------------------------------------------------------
    // Document lifecycle

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        String text = params.getTextDocument().getText();
        LOG.fine("didOpen: " + uri);

        // Store the document content.
        openDocuments.put(uri, text);

        // Analyze immediately (no debounce) and publish diagnostics.
        scheduleAnalysis(uri, text);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("didChange: " + uri);

        // Apply the changes to our stored content.
        String current = openDocuments.getOrDefault(uri, "");
        // Changes are applied in the order given, and each one is applied to the text left by the
        // previous one. A null range replaces the whole text, so any edits before it are
        // discarded.
        for (TextDocumentContentChangeEvent change : params.getContentChanges()) {
            if (change.getRange() == null) {
                // Full sync: replace entire document
                current = change.getText();
            } else {
                // Incremental sync: apply the range edit
                current = applyChange(current, change);
            }
        }
        openDocuments.put(uri, current);

        // Cancel any pending analysis for this URI.
        ScheduledFuture<?> pending = pendingAnalysis.remove(uri);
        if (pending != null) {
            // cancel(false) does not interrupt an analysis that has already started. That run
            // still finishes and publishes its diagnostics.
            pending.cancel(false);
        }

        // Schedule analysis after the debounce window.
        final String finalContent = current;
        ScheduledFuture<?> future = debounceScheduler.schedule(() -> {
            runAnalysis(uri, finalContent);
        }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        // If two changes for one URI arrive together, the remove-then-put here is not atomic, so
        // one earlier future can stay scheduled without an entry in the map.
        pendingAnalysis.put(uri, future);
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("didClose: " + uri);
        openDocuments.remove(uri);
        // A debounced analysis still queued would publish diagnostics again after the clear below.
        ScheduledFuture<?> pending = pendingAnalysis.remove(uri);
        if (pending != null) pending.cancel(false);

        // Clear diagnostics for this file.
        if (client != null) {
            // Sending an empty list clears any diagnostics the client still shows for the closed
            // file.
            client.publishDiagnostics(new PublishDiagnosticsParams(uri, new ArrayList<>()));
        }
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("didSave: " + uri);

        // Force immediate analysis on save (no debounce).
        String content = openDocuments.get(uri);
        // A save for a URI that is not open does nothing.
        if (content != null) {
            scheduleAnalysis(uri, content);
        }
    }

    // ---------------------------------------------------------------------------
    // Completion

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("completion: " + uri + " @ " + params.getPosition());
        return CompletableFuture.supplyAsync(() -> {
            String content = openDocuments.get(uri);
            if (content == null) return Either.forLeft(new ArrayList<>());

            // Re-analyze on demand (to get up-to-the-minute type info during typing).
            AussomDocument doc = workspaceIndex.analyzeAndIndex(uri, content);

            CompletionList list = completionProvider.getCompletions(
                    params.getPosition(), doc, workspaceIndex);
            return Either.forRight(list);
        }, analysisExecutor);
    }

    @Override
    public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
        LOG.finest("resolveCompletionItem: " + unresolved.getLabel());
        // Items are returned unchanged — no additional resolution is done.
        return CompletableFuture.completedFuture(unresolved);
    }

    // ---------------------------------------------------------------------------
    // Hover

    @Override
    public CompletableFuture<Hover> hover(HoverParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("hover: " + uri + " @ " + params.getPosition());
        return CompletableFuture.supplyAsync(() -> {
            // Uses the last indexed analysis, which can lag behind the stored text by up to the
            // debounce interval. The same applies to the other feature handlers below.
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return null;
            return hoverProvider.getHover(params.getPosition(), doc, workspaceIndex);
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Go to Definition

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(
            DefinitionParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("definition: " + uri + " @ " + params.getPosition());
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return Either.forLeft(new ArrayList<>());
            List<Location> locs = definitionProvider.getDefinitions(
                    params.getPosition(), doc, workspaceIndex);
            return Either.forLeft(locs);
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Find References

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("references: " + uri + " @ " + params.getPosition());
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return new ArrayList<>();
            return referencesProvider.findReferences(
                    params.getPosition(), doc, workspaceIndex, params.getContext());
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Formatting

    @Override
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("formatting: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            // Formatting works on the raw stored text, not on an analysis. A URI that is not open
            // gives the provider empty content.
            String content = openDocuments.getOrDefault(uri, "");
            return formattingProvider.format(content, params.getOptions());
        }, analysisExecutor);
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("rangeFormatting: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            String content = openDocuments.getOrDefault(uri, "");
            return formattingProvider.formatRange(content, params.getRange(), params.getOptions());
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Document Symbols (Outline)

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("documentSymbol: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return new ArrayList<>();
            List<DocumentSymbol> symbols = symbolProvider.getDocumentSymbols(doc);
            // Wrap DocumentSymbol in Either.forRight (tree-mode outline)
            List<Either<SymbolInformation, DocumentSymbol>> result = new ArrayList<>();
            // Each symbol goes in the right side of the Either, the hierarchical DocumentSymbol
            // form.
            for (DocumentSymbol ds : symbols) result.add(Either.forRight(ds));
            return result;
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Signature Help

    @Override
    public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("signatureHelp: " + uri + " @ " + params.getPosition());
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return null;
            return signatureHelpProvider.getSignatureHelp(params.getPosition(), doc, workspaceIndex);
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Code Action (Quick Fix)

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.fine("codeAction: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return new ArrayList<>();
            List<CodeAction> actions = codeActionProvider.getCodeActions(params, doc, workspaceIndex);
            // Wrap in Either.forRight (CodeAction, not legacy Command)
            List<Either<Command, CodeAction>> result = new ArrayList<>();
            // Each action goes in the right side of the Either, as a CodeAction rather than a
            // Command.
            for (CodeAction action : actions) result.add(Either.forRight(action));
            return result;
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Inlay Hints

    @Override
    public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("inlayHint: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            AussomDocument doc = workspaceIndex.getDocument(uri).orElse(null);
            if (doc == null) return new ArrayList<>();
            return inlayHintProvider.getInlayHints(params.getRange(), doc, workspaceIndex);
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Semantic Tokens (full document)

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params) {
        String uri = params.getTextDocument().getUri();
        LOG.finest("semanticTokensFull: " + uri);
        return CompletableFuture.supplyAsync(() -> {
            // Tokens come from the raw stored text, so they reflect changes still inside the
            // debounce window.
            String content = openDocuments.getOrDefault(uri, "");
            return semanticTokensProvider.getSemanticTokens(content);
        }, analysisExecutor);
    }

    // ---------------------------------------------------------------------------
    // Helpers

    /**
     * Immediately fires an analysis + diagnostics publish for {@code uri}.
     * Used by {@code didOpen} and {@code didSave} — no debounce.
     * Cancels any pending debounced analysis for this URI first.
     */
    private void scheduleAnalysis(String uri, String content) {
        // Removing the pending debounced task stops an older snapshot from being analyzed and
        // published after this immediate run.
        ScheduledFuture<?> pending = pendingAnalysis.remove(uri);
        if (pending != null) pending.cancel(false);
        // Runs on the analysis pool, not on the single debounce thread, so open and save do not
        // wait behind queued debounced work.
        analysisExecutor.submit(() -> runAnalysis(uri, content));
    }

    /**
     * Analyzes {@code content}, indexes the result, and publishes diagnostics
     * to the LSP client.
     */
    private void runAnalysis(String uri, String content) {
        LOG.fine("runAnalysis: " + uri);
        // Exceptions are caught and logged here. Otherwise they would be held in a Future that
        // nothing reads, and the failure would go unseen.
        try {
            // Full analysis pipeline.
            AussomDocument doc = workspaceIndex.analyzeAndIndex(uri, content);

            // Publish diagnostics to the editor.
            if (client != null) {
                client.publishDiagnostics(new PublishDiagnosticsParams(
                        uri, new ArrayList<>(doc.getDiagnostics())));
                LOG.fine("Published " + doc.getDiagnostics().size() + " diagnostics for " + uri);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Analysis failed for " + uri, e);
        }
    }

    /**
     * Applies an incremental text change (range edit) to {@code content}.
     * Used for {@code textDocument/didChange} with incremental sync mode.
     *
     * The editor sends edits as (range, newText) pairs; the text before the
     * range start and after the range end is kept and {@code newText} is
     * spliced in between.
     */
    private String applyChange(String content, TextDocumentContentChangeEvent change) {
        // Applies one range edit. For example, with content "ab\ncd", range (0,1)-(1,1) and text
        // "X", the prefix "a", the text "X" and the suffix "d" join into "aXd". Line and character
        // values are taken as indexes into the split lines and their Java chars.
        Range range = change.getRange();
        if (range == null) {
            // Full sync fallback
            return change.getText();
        }

        // Split the content into lines.
        String[] lines = content.split("\n", -1);

        int startLine = range.getStart().getLine();
        int startChar = range.getStart().getCharacter();
        int endLine   = range.getEnd().getLine();
        int endChar   = range.getEnd().getCharacter();

        StringBuilder sb = new StringBuilder();

        // Append lines before the edit start line.
        for (int i = 0; i < startLine; i++) {
            sb.append(lines[i]).append("\n");
        }

        // Append the prefix of the start line (up to startChar).
        if (startLine < lines.length) {
            String sl = lines[startLine];
            // A start character past the end of the line is clamped to the line length, so the
            // edit is inserted at the end of that line.
            sb.append(sl, 0, Math.min(startChar, sl.length()));
        }

        // Append the replacement text.
        sb.append(change.getText());

        // Append the suffix of the end line (from endChar to end).
        if (endLine < lines.length) {
            String el = lines[endLine];
            // If the end character lies beyond the line, no suffix from that line is kept.
            if (endChar <= el.length()) {
                sb.append(el.substring(endChar));
            }
        }

        // Append lines after the edit end line.
        for (int i = endLine + 1; i < lines.length; i++) {
            // Each later line is preceded by a newline, so the join uses exactly as many newlines
            // as the split consumed.
            sb.append("\n").append(lines[i]);
        }

        return sb.toString();
    }

    /**
     * Returns the current stored content for {@code uri}, or null if not open.
     */
    String getDocumentContent(String uri) {
        // Package-private accessor. It returns null for a URI that was never opened or was already
        // closed.
        return openDocuments.get(uri);
    }
}
