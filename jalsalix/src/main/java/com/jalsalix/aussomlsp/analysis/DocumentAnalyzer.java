package com.jalsalix.aussomlsp.analysis;

import com.aussom.Engine;
import com.aussom.EngineRunMode;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astStatementList;
import com.aussom.stdlib.console;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Runs the Aussom {@link Engine} parser against a single document and packages
 * the resulting AST and any syntax errors into an {@link AussomDocument}.
 *
 * <p>Every analysis creates a fresh engine via {@link #createEngine()}.</p>
 */
public class DocumentAnalyzer {

    private static final Logger LOG = Logger.getLogger(DocumentAnalyzer.class.getName());

    private volatile String workspaceRoot;
    private volatile List<String> extraIncludePaths = Collections.emptyList();
    private volatile boolean searchModulePaths = true;

    /**
     * Configures whether module paths should be auto-discovered when
     * resolving include paths.
     */
    public void setSearchModulePaths(boolean searchModulePaths) {
        this.searchModulePaths = searchModulePaths;
    }

    /** Returns the current module-path auto-discovery flag. */
    public boolean isSearchModulePaths() { return searchModulePaths; }
    private final AtomicLong parseCount = new AtomicLong();

    /**
     * Returns the cumulative number of Engine parse calls made by this
     * analyzer. This is a monotonically increasing counter; compare
     * before/after to measure how many parses a given operation triggered.
     */
    public long getParseCount() { return parseCount.get(); }

    /**
     * Used to resolve include paths.
     */
    public void setWorkspaceRoot(String workspaceRoot) {
        this.workspaceRoot = workspaceRoot;
    }

    public String getWorkspaceRoot() {
        return workspaceRoot;
    }

    /**
     * Configures additional include paths passed on to include-path discovery.
     */
    public void setExtraIncludePaths(List<String> extraIncludePaths) {
        this.extraIncludePaths = extraIncludePaths != null
            ? new ArrayList<>(extraIncludePaths)
            : Collections.emptyList();
    }

    public List<String> getExtraIncludePaths() {
        return extraIncludePaths;
    }

    /**
     * Parses the given document and returns an {@link AussomDocument}. Never
     * returns {@code null}: failures are surfaced as a document with empty
     * {@code classes}, a non-empty {@code diagnostics} list, and
     * {@code parseSuccess == false}.
     *
     * @param uri the document URI as the client knows it (typically {@code file://...})
     * @param content the current contents; pass the live editor buffer, not
     *                the on-disk file, so unsaved edits are reflected
     * @return analysis result, never null
     */
    public AussomDocument analyze(String uri, String content) {
        // The console the collector is registered on is process-wide, so analyses run one at a
        // time across every analyzer (and every session) in the JVM.
        synchronized (console.get()) {
            return analyzeAlone(uri, content);
        }
    }

    private AussomDocument analyzeAlone(String uri, String content) {
        LOG.fine("Analyzing document: " + uri);
        String filePath = uriToPath(uri);

        // Wire the engine's console output into a diagnostic collector for
        // this analysis run; it is cleared again in finally.
        LspDiagnosticCollector collector = new LspDiagnosticCollector();
        // The collector is registered on the shared console; analyze holds the console's lock, so
        // two analyses never overwrite each other's collector.
        console.get().register(collector);

        try {
            LspEngine engine = createEngine();
            configureIncludePaths(engine, uri);

            engine.setScriptMode(true);
            engine.setScriptFileName(filePath);
            engine.parseScriptDocument(filePath, content);
            // Counted only after the parse returns; a parse that throws is not counted.
            parseCount.incrementAndGet();

            List<astClass> classes = engine.getClassByFileNameAndPath(filePath);
            astClass scriptClass = engine.getScriptClass();
            Map<String, List<astClass>> transitive = collectTransitiveClasses(engine, filePath);
            // Copied so the document keeps its own list after the collector is dropped.
            List<Diagnostic> diagnostics = new ArrayList<>(collector.getDiagnostics());
            // Success depends on the engine's parse-error flag, not on the diagnostic count;
            // warnings alone leave it true.
            boolean success = !engine.hasParseErrors();
            Set<String> knownClassNames = collectKnownClassNames(engine);
            TypeInfo typeInfo = TypeInfoCollector.collect(classes, knownClassNames);

            LOG.fine("Analysis complete: " + uri
                + " — classes=" + classes.size()
                + " scriptStmts=" + countScriptStatements(scriptClass)
                + " transitive=" + transitive.size()
                + " diagnostics=" + diagnostics.size()
                + " success=" + success);

            return AussomDocument.builder(uri, content)
                .classes(classes)
                .diagnostics(diagnostics)
                .parseSuccess(success)
                .transitiveClasses(transitive)
                .typeInfo(typeInfo)
                .scriptClass(scriptClass)
                .build();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected failure while analyzing " + uri, e);
            List<Diagnostic> diagnostics = new ArrayList<>(collector.getDiagnostics());
            // If the collector caught nothing, fall back to a synthesized
            // diagnostic from the exception. Otherwise the client sees an
            // empty-but-not-success document with no clue why.
            if (diagnostics.isEmpty()) {
                diagnostics.add(unexpectedErrorDiagnostic(e));
            }
            return AussomDocument.builder(uri, content)
                .classes(new ArrayList<>())
                .diagnostics(diagnostics)
                .parseSuccess(false)
                .build();
        } finally {
            // Runs on both paths so no later engine output reaches this run's collector.
            console.get().register(null);
        }
    }

    private LspEngine createEngine() throws Exception {
        LspEngine engine = new LspEngine(new LspSecurityManagerImpl());
        engine.setEngineRunMode(EngineRunMode.DOC);
        // Extern classes are not loaded while documents are analyzed.
        engine.setLoadExternClasses(false);
        return engine;
    }

    private static int countScriptStatements(astClass scriptClass) {
        if (scriptClass == null) return 0;
        try {
            List<astFunctDef> mains = scriptClass.getFunctionsByName("main");
            if (mains.isEmpty()) return 0;
            astStatementList body = mains.get(0).getInstructionList();
            return body != null ? body.getStatements().size() : 0;
        } catch (Exception e) { return 0; }
    }

    private void configureIncludePaths(Engine engine, String documentUri) {
        try {
            List<Path> paths = IncludePathResolver.discover(
                workspaceRoot, documentUri, extraIncludePaths, searchModulePaths);
            for (Path p : paths) {
                engine.addIncludePath(p.toString());
            }
            // The CLI stdlib modules resolve as they do for the aussom command (AussomLang).
            engine.addResourceIncludePath("/" + CliStdlibResources.ROOT);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Skipped include-path configuration for " + documentUri, e);
        }
    }

    /**
     * Snapshots the engine's class map and groups classes by the canonical
     * URI of their source file, excluding the document's own classes and
     * stdlib files.
     */
    private Map<String, List<astClass>> collectTransitiveClasses(Engine engine, String documentPath) {
        Map<String, List<astClass>> grouped = new LinkedHashMap<>();
        try {
            for (astClass cls : engine.getClasses().values()) {
                String fileName = cls.getFileName();
                if (fileName == null || fileName.isBlank()) continue;
                // Comparing to the path from uriToPath drops this document's own classes; the
                // names must match exactly.
                if (fileName.equals(documentPath)) continue;
                if (WorkspaceIndex.isStdlibPath(fileName)) continue;
                String uri = canonicalIncludeUri(fileName);
                // Classes from the same file share one list, in the engine's map order.
                grouped.computeIfAbsent(uri, k -> new ArrayList<>()).add(cls);
            }
        } catch (Exception e) {
            LOG.fine("collectTransitiveClasses failed: " + e.getMessage());
        }
        return grouped;
    }

    private static Set<String> collectKnownClassNames(Engine engine) {
        try {
            return new HashSet<>(engine.getClasses().keySet());
        } catch (Exception e) {
            // An empty set on failure lets TypeInfo collection still run.
            return Set.of();
        }
    }

    /**
     * Translates an engine-reported file-path key into the URI shape the
     * {@link AussomDocument#getTransitiveClasses()} map uses: the URI
     * {@link SymbolTable#pathToUri} gives the same name in locations.
     */
    static String canonicalIncludeUri(String fileName) {
        // Null or blank gives "", which may cause unrelated entries to collide on the same key.
        if (fileName == null || fileName.isBlank()) return "";
        return SymbolTable.pathToUri(fileName);
    }

    static String uriToPath(String uri) {
        try {
            URI u = URI.create(uri);
            // Non-file URIs such as untitled buffers pass through as-is and are used as the script
            // file name.
            if (!"file".equalsIgnoreCase(u.getScheme())) return uri;
            return Paths.get(u).toString();
        } catch (Exception e) {
            LOG.finest("Could not parse URI as file path: " + uri);
            return uri;
        }
    }

    private Diagnostic unexpectedErrorDiagnostic(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // The synthesized error sits at line 0, column 0, as it has no source location.
        Position pos = new Position(0, 0);
        return new Diagnostic(new Range(pos, pos), message, DiagnosticSeverity.Error, "aussom");
    }
}
