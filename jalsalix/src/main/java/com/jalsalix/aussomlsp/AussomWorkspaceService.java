package com.jalsalix.aussomlsp;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.jalsalix.aussomlsp.analysis.IncludePathResolver;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;
import com.jalsalix.aussomlsp.providers.SymbolProvider;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Implements LSP4J's {@link WorkspaceService} interface.
 *
 * Handles:
 *   - {@code workspace/symbol} — workspace-wide symbol search
 *   - {@code workspace/didChangeConfiguration} — settings push from editor
 *   - {@code workspace/didChangeWatchedFiles} — file system events
 *
 * The workspace symbol search is delegated to {@link SymbolProvider} and returns
 * {@link SymbolInformation} items.
 */
public class AussomWorkspaceService implements WorkspaceService {

    private static final Logger LOG = Logger.getLogger(AussomWorkspaceService.class.getName());

    private LanguageClient client;
    private String workspaceRoot;
    private final WorkspaceIndex workspaceIndex;
    private final SymbolProvider symbolProvider = new SymbolProvider();

    /** Single-thread executor for background workspace indexing. */
    private final ExecutorService indexExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "aussom-lsp-indexer"); t.setDaemon(true); return t;
            });

    public AussomWorkspaceService(WorkspaceIndex workspaceIndex) {
        this.workspaceIndex = workspaceIndex;
    }

    public void setClient(LanguageClient client) {
        this.client = client;
    }

    public void setWorkspaceRoot(String workspaceRoot) {
        this.workspaceRoot = workspaceRoot;
    }

    /**
     * Starts a background scan of the workspace root to index it.
     */
    public void startBackgroundIndexing() {
        if (workspaceRoot == null) {
            LOG.info("No workspace root — skipping background indexing");
            return;
        }
        LOG.info("Starting background workspace indexing: " + workspaceRoot);
        // The same single-thread executor is handed to the scan. Any work the scan submits to it
        // runs only after the scan task returns, and after file re-index tasks queued before that
        // work.
        indexExecutor.submit(() -> workspaceIndex.scanWorkspace(workspaceRoot, indexExecutor));
    }

    /**
     * Stops the indexer thread.
     */
    public void shutdown() {
        LOG.info("WorkspaceService shutting down");
        indexExecutor.shutdownNow();
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        LOG.fine("didChangeConfiguration");
        applyAussomSettings(params.getSettings());
    }

    /**
     * Applies the "aussom" section of the pushed settings: the module path
     * search flag and any extra module paths. Each change invalidates the
     * resolved-path cache.
     */
    private void applyAussomSettings(Object settings) {
        // LSP4J delivers the settings as a Gson JsonObject; it is read as a map of plain values.
        if (settings instanceof JsonElement json) settings = new Gson().fromJson(json, Map.class);
        // Settings that are not a map, or that lack an "aussom" map, are ignored. The current
        // values then stay in place.
        if (!(settings instanceof Map<?, ?> root)) return;
        Object aussom = root.get("aussom");
        if (!(aussom instanceof Map<?, ?> aus)) return;

        Object search = aus.get("searchModulePaths");
        // Each key is applied on its own. A missing or mistyped key leaves that setting unchanged.
        if (search instanceof Boolean b) {
            LOG.fine("Setting aussom.searchModulePaths=" + b);
            workspaceIndex.setSearchModulePaths(b);
            IncludePathResolver.invalidateCache();
        }

        Object paths = aus.get("modulePaths");
        if (paths instanceof List<?> raw) {
            List<String> typed = new ArrayList<>();
            for (Object o : raw) {
                // Null entries are dropped, and other values are converted with toString. For
                // example, the number 5 (a Gson double) becomes "5.0".
                if (o != null) typed.add(o.toString());
            }
            LOG.fine("Setting aussom.modulePaths=" + typed);
            workspaceIndex.setExtraIncludePaths(typed);
            IncludePathResolver.invalidateCache();
        }
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        // Invalidate the resolved-path cache, since cached lookups may be stale.
        IncludePathResolver.invalidateCache();

        for (FileEvent event : params.getChanges()) {
            String uri  = event.getUri();
            FileChangeType type = event.getType();
            LOG.fine("didChangeWatchedFiles: " + type + " — " + uri);

            switch (type) {
                case Created, Changed -> {
                    // Re-index the changed/created file in the background.
                    LOG.fine("Re-indexing changed file: " + uri);
                    // Created and changed files are read and indexed on the indexer thread, so
                    // this work is serialized with the background scan.
                    indexExecutor.submit(() -> {
                        workspaceIndex.analyzeAndIndex(uri, readFile(uri));
                    });
                }
                case Deleted -> {
                    LOG.fine("Removing deleted file from index: " + uri);
                    // Removal is queued on the indexer thread too, so it runs after an earlier
                    // queued re-index of the same URI.
                    indexExecutor.submit(() -> workspaceIndex.removeDocument(uri));
                }
            }
        }
    }

    @Override
    public CompletableFuture<Either<List<? extends SymbolInformation>, List<? extends WorkspaceSymbol>>>
            symbol(WorkspaceSymbolParams params) {
        String query = params.getQuery();
        LOG.fine("workspaceSymbol query: '" + query + "'");

        List<SymbolInformation> results =
                symbolProvider.workspaceSymbols(query, workspaceIndex);

        // The search runs on the calling thread, and an already-completed future is returned.
        return CompletableFuture.completedFuture(Either.forLeft(results));
    }

    /**
     * Reads a file's content from its URI, or returns an empty string if it
     * cannot be read.
     * Used by {@link #didChangeWatchedFiles} for re-indexing changed files.
     */
    private String readFile(String uri) {
        try {
            // Paths.get(URI) resolves only schemes with an installed file system provider, such as
            // "file". Other schemes throw, and the file is then treated as unreadable.
            Path path = Paths.get(URI.create(uri));
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not read file: " + uri, e);
            // An unreadable file is indexed with empty content rather than being skipped.
            return "";
        }
    }
}
