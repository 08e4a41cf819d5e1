package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.stdlib.Lang;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.SymbolInformation;

/**
 * Maintains the current state of all parsed Aussom documents across the workspace.
 *
 * <p><b>Standard-library indexing.</b> {@link #indexStandardLibrary()} parses every
 * include returned by {@link Lang#getLangIncludes()} (and, unless base-stdlib-only
 * mode is active, the CLI stdlib resources) and registers each one under a virtual
 * {@code aussom-stdlib:/&lt;name&gt;} URI, making stdlib classes visible to
 * hover, completions and diagnostics.</p>
 *
 * <p><b>Transitive includes.</b> As part of every {@code analyzeAndIndex} call,
 * any classes the parser pulled in via {@code #include} are registered under
 * the include's URI (captured in {@code AussomDocument.transitiveClasses}).</p>
 *
 * <p><b>Per-keystroke safety.</b> {@link #analyzeAndIndex} short-circuits when
 * content is identical to the cached document.</p>
 */
public class WorkspaceIndex {

    private static final Logger LOG = Logger.getLogger(WorkspaceIndex.class.getName());

    /** URI scheme used for indexed stdlib files — e.g. {@code aussom-stdlib:/sys.aus}. */
    public static final String STDLIB_URI_SCHEME = "aussom-stdlib";
    private static final String STDLIB_PATH_PREFIX = "/com/aussom/stdlib/aus/";
    private static final String CLI_STDLIB_PREFIX = CliStdlibResources.ROOT + "/";

    private final DocumentAnalyzer analyzer = new DocumentAnalyzer();

    /** All currently-tracked documents by URI. */
    private final Map<String, AussomDocument> documentsByUri = new ConcurrentHashMap<>();

    /** Symbol table for each document, rebuilt on every index update. */
    private final Map<String, SymbolTable> symbolsByUri = new ConcurrentHashMap<>();

    /** True after {@link #indexStandardLibrary()} has run (successfully or not). */
    private volatile boolean stdlibIndexed = false;

    /**
     * When true, {@link #indexStandardLibrary()} only indexes the base stdlib
     * from {@link Lang} and skips the CLI-specific additions from
     * {@code CliStdlibResources}. Also passed to
     * {@link IncludeCandidateResolver} for include completions.
     */
    private volatile boolean baseStdlibOnly = false;

    /**
     * Index or re-index a fully analyzed document.
     *
     * <p>Does NOT take the early-out fast path of {@link #analyzeAndIndex}.</p>
     */
    public void indexDocument(String uri, AussomDocument doc) {
        documentsByUri.put(uri, doc);
        symbolsByUri.put(uri, SymbolTable.fromDocument(doc));
        LOG.fine("Indexed: " + uri);
    }

    /**
     * Analyze and index a document in one step.
     *
     * <p>Fast path: if the document is already indexed and its stored content
     * is identical to {@code content}, returns the cached
     * {@link AussomDocument} unchanged.</p>
     *
     * <p>Otherwise normal path: analyze, then register transitive includes.</p>
     */
    public AussomDocument analyzeAndIndex(String uri, String content) {
        AussomDocument cached = documentsByUri.get(uri);
        // Content is compared exactly, so a whitespace-only edit still triggers a full
        // re-analysis.
        if (cached != null && contentMatches(cached, content)) {
            return cached;
        }
        AussomDocument doc = analyzer.analyze(uri, content);
        // Salvage runs before indexing so the symbol table is built from the salvaged classes and
        // not from an empty failed parse.
        doc = salvageFromLastGood(uri, doc, cached);
        indexDocument(uri, doc);
        // Transitive includes are registered only on the slow path; the fast path returns before
        // this, which is fine because unchanged content pulls in the same includes.
        indexTransitiveIncludes(doc);
        return doc;
    }

    /**
     * Resilience layer: when a fresh parse fails and produces a doc with no classes
     * (usually because the user is mid-typing and the grammar is temporarily invalid),
     * fall back to the last successfully-parsed classes for this URI. Preserves
     * symbol-table consistency across in-progress edits.
     */
    private AussomDocument salvageFromLastGood(String uri, AussomDocument fresh, AussomDocument cached) {
        // Salvage applies only when the parse failed and produced no classes; a failed parse that
        // still recovered some classes is kept as is.
        if (fresh.isParseSuccess()) return fresh;
        if (!fresh.getClasses().isEmpty()) return fresh;
        if (cached == null || cached.getClasses().isEmpty()) return fresh;
        LOG.fine("Salvaged " + cached.getClasses().size() + " class(es) from last-good parse for " + uri);
        // The fresh content and diagnostics are kept so error squiggles match the text being
        // typed, while classes, type info and script class come from the cached document.
        return AussomDocument.builder(uri, fresh.getContent())
                .classes(cached.getClasses())
                .diagnostics(fresh.getDiagnostics())
                .parseSuccess(false)
                .transitiveClasses(cached.getTransitiveClasses())
                .typeInfo(cached.getTypeInfo())
                .scriptClass(cached.getScriptClass().orElse(null))
                .build();
    }

    /**
     * Returns true if {@code cached}'s stored content matches {@code content}
     * exactly.
     */
    private static boolean contentMatches(AussomDocument cached, String content) {
        String prev = cached.getContent();
        // A cached document with null content never matches, so it is always re-analyzed.
        if (prev == null) return false;
        return prev.equals(content);
    }

    /**
     * Returns the analyzer used by this index.
     */
    public DocumentAnalyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Set the workspace root used for include resolution. Forwards to the
     * analyzer AND invalidates the include-candidate cache.
     */
    public void setWorkspaceRoot(String workspaceRoot) {
        analyzer.setWorkspaceRoot(workspaceRoot);
        IncludeCandidateResolver.invalidateCache();
    }

    /**
     * Set additional include paths and invalidate cached include candidates.
     */
    public void setExtraIncludePaths(List<String> paths) {
        analyzer.setExtraIncludePaths(paths);
        IncludeCandidateResolver.invalidateCache();
    }

    /** Update the module-path flag and invalidate cached include candidates. */
    public void setSearchModulePaths(boolean searchModulePaths) {
        analyzer.setSearchModulePaths(searchModulePaths);
        IncludeCandidateResolver.invalidateCache();
    }

    /**
     * Configure base-stdlib-only mode and invalidate cached include candidates.
     * Re-indexing the stdlib after flipping this flag is the caller's
     * responsibility.
     */
    public void setBaseStdlibOnly(boolean baseStdlibOnly) {
        this.baseStdlibOnly = baseStdlibOnly;
        IncludeCandidateResolver.invalidateCache();
    }

    /** Whether base-stdlib-only mode is currently active. */
    public boolean isBaseStdlibOnly() {
        return baseStdlibOnly;
    }

    /**
     * Include-completion candidates discovered for the given document,
     * used to drive {@code #include} path completions.
     */
    public List<IncludeCandidateResolver.Candidate> getIncludeCandidates(
            String documentUri) {
        return IncludeCandidateResolver.discover(
                analyzer.getWorkspaceRoot(), documentUri,
                analyzer.getExtraIncludePaths(), analyzer.isSearchModulePaths(),
                baseStdlibOnly);
    }

    /**
     * Walk the document's transitive includes (collected by the parser as it
     * resolved {@code #include} statements) and register each one in the
     * symbol table under its include URI. Includes already indexed with
     * non-empty content are skipped.
     */
    private void indexTransitiveIncludes(AussomDocument doc) {
        Map<String, List<astClass>> transitive = doc.getTransitiveClasses();
        if (transitive == null || transitive.isEmpty()) return;
        for (Map.Entry<String, List<astClass>> entry : transitive.entrySet()) {
            String includeUri = entry.getKey();
            if (includeUri == null || includeUri.isBlank()) continue;
            // Skip if already indexed and non-empty.
            AussomDocument existing = documentsByUri.get(includeUri);
            // Documents indexed with real content, such as open files or stdlib entries, are not
            // overwritten by the content-less copy built here; an earlier synthetic copy with
            // empty content is replaced.
            if (existing != null && existing.getContent() != null && !existing.getContent().isEmpty()) {
                continue;
            }
            List<astClass> classes = entry.getValue();
            if (classes == null || classes.isEmpty()) continue;
            // Synthesize an AussomDocument just to satisfy the SymbolTable API.
            AussomDocument transitiveDoc = AussomDocument.builder(includeUri, "")
                    .classes(classes)
                    .parseSuccess(true)
                    .build();
            indexDocument(includeUri, transitiveDoc);
            LOG.fine("Indexed transitive include: " + includeUri
                    + " (" + classes.size() + " class(es))");
        }
    }

    /** Remove a document from the index. */
    public void removeDocument(String uri) {
        documentsByUri.remove(uri);
        symbolsByUri.remove(uri);
        LOG.fine("Removed from index: " + uri);
    }

    /** Return the indexed document for a URI, if present. */
    public Optional<AussomDocument> getDocument(String uri) {
        return Optional.ofNullable(documentsByUri.get(uri));
    }

    /** Return the symbol table for a URI, if present. */
    public Optional<SymbolTable> getSymbolTable(String uri) {
        return Optional.ofNullable(symbolsByUri.get(uri));
    }

    /** All currently indexed documents. */
    public Collection<AussomDocument> getAllDocuments() {
        // A snapshot copy is returned so callers can iterate while background scans keep adding
        // documents.
        return Collections.unmodifiableCollection(new ArrayList<>(documentsByUri.values()));
    }

    /** All symbol tables across the workspace. */
    public Collection<SymbolTable> getAllSymbolTables() {
        return Collections.unmodifiableCollection(new ArrayList<>(symbolsByUri.values()));
    }

    /**
     * Look up a symbol definition across the whole workspace.
     * Returns the first match across all indexed documents.
     */
    public Optional<Location> findDefinitionAcrossWorkspace(String symbolName) {
        for (SymbolTable st : symbolsByUri.values()) {
            Optional<Location> loc = st.findDefinition(symbolName);
            if (loc.isPresent()) return loc;
        }
        return Optional.empty();
    }

    /** Find the first function with the given simple name in any indexed document. */
    public Optional<astFunctDef> findFunction(String functionName) {
        for (SymbolTable st : symbolsByUri.values()) {
            for (astClass cls : st.getClasses()) {
                List<astFunctDef> overloads = cls.getFunctionsByName(functionName);
                if (!overloads.isEmpty()) return Optional.of(overloads.get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * Search for symbols across the entire workspace that match the given query string
     * (case-insensitive substring; an empty or null query matches everything).
     */
    public List<SymbolInformation> workspaceSymbolSearch(String query) {
        // A null or empty query returns every symbol in the workspace.
        String lowerQuery = query == null ? "" : query.toLowerCase();
        List<SymbolInformation> results = new ArrayList<>();
        for (SymbolTable st : symbolsByUri.values()) {
            for (SymbolInformation si : st.getAllSymbols()) {
                if (lowerQuery.isEmpty() || si.getName().toLowerCase().contains(lowerQuery)) {
                    results.add(si);
                }
            }
        }
        LOG.fine("workspaceSymbolSearch('" + query + "') → " + results.size() + " results");
        return results;
    }

    /**
     * Index every stdlib include returned by {@code Lang.get().getLangIncludes()}
     * and, unless base-stdlib-only mode is active, every include from
     * {@code CliStdlibResources.readAll()}. Each file is registered under
     * {@code aussom-stdlib:/&lt;name&gt;} (e.g. {@code aussom-stdlib:/sys.aus}).
     *
     * <p>Idempotent — re-invocations are no-ops once {@link #stdlibIndexed} is
     * set, which happens even if indexing failed. An exception is logged and
     * stops indexing of the remaining includes.</p>
     */
    public void indexStandardLibrary() {
        // Double-checked locking: the volatile flag allows a lock-free early return, and the
        // second check inside the lock stops two threads indexing twice.
        if (stdlibIndexed) return;
        synchronized (this) {
            if (stdlibIndexed) return;
            try {
                int loaded = 0;
                Map<String, String> includes = Lang.get().getLangIncludes();
                for (Map.Entry<String, String> entry : includes.entrySet()) {
                    if (indexStdlibInclude(entry.getKey(), entry.getValue())) {
                        loaded++;
                    }
                }

                // Only load CLI-specific stdlib extensions when the caller
                // hasn't opted into base-stdlib-only mode.
                if (!baseStdlibOnly) {
                    // Read only when base-only mode is off at the moment indexing runs; flipping
                    // the flag afterwards does not add or remove these entries.
                    Map<String, String> cliIncludes = CliStdlibResources.readAll();
                    for (Map.Entry<String, String> entry : cliIncludes.entrySet()) {
                        if (indexStdlibInclude(entry.getKey(), entry.getValue())) {
                            loaded++;
                        }
                    }
                }

                LOG.info("Indexed " + loaded + " standard-library include(s)"
                        + (baseStdlibOnly ? " (base-only mode)" : ""));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to index standard library", e);
            } finally {
                // Set in finally so a failed run is not retried; changing base-only mode later
                // needs the flag to be reset elsewhere before re-indexing.
                stdlibIndexed = true;
            }
        }
    }

    /**
     * Parse a single stdlib include file and register it under
     * the {@code aussom-stdlib:/} URI scheme. Returns true if the file
     * had non-blank content and was indexed, false otherwise.
     */
    private boolean indexStdlibInclude(String name, String contents) {
        // A blank include is not analyzed and does not count toward the loaded total.
        if (contents == null || contents.isBlank()) {
            LOG.fine("Skipping empty stdlib include: " + name);
            return false;
        }
        String uri = stdlibUri(name);
        AussomDocument doc = analyzer.analyze(uri, contents);
        indexDocument(uri, doc);
        return true;
    }

    /**
     * Map a stdlib include path (or file name) to its virtual URI. Strips an
     * existing {@code aussom-stdlib:/} scheme, a leading slash and a
     * {@code com/aussom/stdlib/aus/} or CLI {@code com/jalsalix/aussom/stdlib/aus/}
     * prefix before prepending
     * {@code aussom-stdlib:/}. Accepts a file name ({@code "sys.aus"}),
     * a classpath path ({@code "/com/aussom/stdlib/aus/sys.aus"}),
     * OR an already-full URI ({@code "aussom-stdlib:/sys.aus"}) without
     * producing a doubled scheme prefix on the result.
     */
    public static String stdlibUri(String fileName) {
        String trimmed = fileName;
        // Collapse already-stdlib-URI inputs to plain file name first.
        if (trimmed.startsWith(STDLIB_URI_SCHEME + ":/")) {
            trimmed = trimmed.substring((STDLIB_URI_SCHEME + ":/").length());
        }
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        if (trimmed.startsWith("com/aussom/stdlib/aus/")) {
            trimmed = trimmed.substring("com/aussom/stdlib/aus/".length());
        }
        if (trimmed.startsWith(CLI_STDLIB_PREFIX)) {
            trimmed = trimmed.substring(CLI_STDLIB_PREFIX.length());
        }
        return STDLIB_URI_SCHEME + ":/" + trimmed;
    }

    /**
     * Returns true if {@code fileName} references a stdlib file — i.e. it
     * starts with {@code /com/aussom/stdlib/aus/}, {@code /com/jalsalix/aussom/stdlib/aus/}
     * or {@code aussom-stdlib:/},
     * or it is exactly the name of a known {@link Lang} include.
     */
    static boolean isStdlibPath(String fileName) {
        if (fileName == null) return false;
        // The prefix check keeps its leading slash, unlike stdlibUri, so
        // "com/aussom/stdlib/aus/sys.aus" without a slash is only accepted if it is an exact Lang
        // include name.
        if (fileName.startsWith(STDLIB_PATH_PREFIX) || fileName.startsWith("/" + CLI_STDLIB_PREFIX)) return true;
        if (fileName.startsWith(STDLIB_URI_SCHEME + ":/")) return true;
        // Catch the bare file-name case ("sys.aus"): only accept names that
        // exactly match a known Lang include file name.
        try {
            // Any failure getting the include map is treated as not stdlib, so this check never
            // throws.
            return Lang.get().getLangIncludes().containsKey(fileName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scan the given workspace root directory for all {@code .aus} and
     * {@code .auss} files and register them in the symbol table. File I/O
     * and analysis happen on the given executor so the calling thread
     * returns without waiting.
     */
    public void scanWorkspace(String rootUri, ExecutorService executor) {
        try {
            // URI.create and Paths.get throw unchecked exceptions for a malformed or non-file
            // root, and the walk for an unreadable folder; the catch below logs them too.
            Path rootPath = Paths.get(URI.create(rootUri));
            if (!Files.isDirectory(rootPath)) {
                LOG.warning("scanWorkspace: root is not a directory — " + rootPath);
                return;
            }

            List<Path> ausFiles = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(rootPath)) {
                walk.filter(p -> {
                    String s = p.toString();
                    // The suffix test is on the full path string, so a directory whose name ends
                    // in ".aus" is collected as well and will fail when read, logging a warning.
                    return s.endsWith(".aus") || s.endsWith(".auss");
                }).forEach(ausFiles::add);
            }

            LOG.info("Workspace scan found " + ausFiles.size() + " Aussom source files");

            // Dispatch per-file work to the background executor.
            for (Path file : ausFiles) {
                String fileUri = file.toUri().toString();
                // Each file is analyzed independently; a failure in one task is logged and does
                // not stop the others.
                executor.submit(() -> analyzeFileInBackground(fileUri, file));
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Workspace scan failed for " + rootUri, e);
        }
    }

    private void analyzeFileInBackground(String fileUri, Path filePath) {
        try {
            // Files are read as UTF-8 whatever the platform default charset.
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            AussomDocument doc = analyzer.analyze(fileUri, content);
            // A version of the same URI indexed meanwhile with content, such as an open editor
            // buffer, is newer than the disk and is kept; a content-less include copy is replaced.
            AussomDocument existing = documentsByUri.get(fileUri);
            if (existing != null && existing.getContent() != null && !existing.getContent().isEmpty()) return;
            indexDocument(fileUri, doc);
            LOG.finest("Background-indexed: " + fileUri);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to index " + fileUri, e);
        }
    }
}
