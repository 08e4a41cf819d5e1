package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astNode;
import com.aussom.ast.astStatementList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.Diagnostic;

/**
 * Immutable AST-derived model for one '.aus' document. Wraps parse output
 * (the {@code astClass} list returned by the Engine) plus lightweight
 * derived convenience methods.
 */
public final class AussomDocument {

    private final String uri;
    private final String content;
    private final List<astClass> classes;
    private final List<Diagnostic> diagnostics;
    private final boolean parseSuccess;
    private final Map<String, List<astClass>> transitiveClasses;
    private final TypeInfo typeInfo;
    private final astClass scriptClass;

    private AussomDocument(Builder builder) {
        this.uri = builder.uri;
        this.content = builder.content;
        // Only an unmodifiable view is taken, so later changes to the builder's list still show
        // through.
        this.classes = Collections.unmodifiableList(builder.classes);
        this.diagnostics = Collections.unmodifiableList(builder.diagnostics);
        this.parseSuccess = builder.parseSuccess;
        // The map is copied, so changes to the caller's map do not show; the lists inside it are
        // shared.
        this.transitiveClasses = Collections.unmodifiableMap(new LinkedHashMap<>(builder.transitiveClasses));
        // Falls back to TypeInfo.EMPTY so getTypeInfo() never returns null.
        this.typeInfo = builder.typeInfo != null ? builder.typeInfo : TypeInfo.EMPTY;
        this.scriptClass = builder.scriptClass;
    }

    public String getUri() {
        return uri;
    }

    public String getContent() {
        return content;
    }

    /**
     * Top-level {@code astClass} entries parsed out of this document.
     */
    public List<astClass> getClasses() {
        return classes;
    }

    /**
     * Diagnostics published during parsing. May be empty.
     */
    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    /**
     * {@code true} if the parser ran without throwing and reported no
     * parse errors. Distinct from {@code !diagnostics.isEmpty()}.
     */
    public boolean isParseSuccess() {
        return parseSuccess;
    }

    /**
     * Classes of every included file parsed in the same engine run,
     * excluding this document's own classes and stdlib files. The map is
     * keyed by canonical include URI; each entry's list is the
     * {@link astClass} list collected from a single source file.
     */
    public Map<String, List<astClass>> getTransitiveClasses() {
        return transitiveClasses;
    }

    /**
     * Type and inheritance information collected from the AST. Always
     * non-null.
     */
    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    /**
     * The engine's script class for this document, if any. Empty Optional
     * if none was set.
     */
    public Optional<astClass> getScriptClass() {
        return Optional.ofNullable(scriptClass);
    }

    /**
     * Returns the body of the {@code main()} function inside the engine's
     * script class. Empty Optional when there's no script class or no main.
     */
    public Optional<astStatementList> getScriptMainBody() {
        if (scriptClass == null) return Optional.empty();
        var mains = scriptClass.getFunctionsByName("main");
        if (mains.isEmpty()) return Optional.empty();
        // With several functions named main, only the first is used.
        return Optional.ofNullable(mains.get(0).getInstructionList());
    }

    /**
     * Returns the {@code main()} function inside the script class.
     * Empty Optional when there's no script class or no main.
     */
    public Optional<astFunctDef> getScriptMainFunction() {
        if (scriptClass == null) return Optional.empty();
        var mains = scriptClass.getFunctionsByName("main");
        if (mains.isEmpty()) return Optional.empty();
        return Optional.ofNullable(mains.get(0));
    }

    /**
     * Find the class whose line range encloses the given 0-based LSP line.
     * If no class contains the line (i.e. we're in top-level script
     * statements) returns empty.
     * Uses range matching with smallest-range-wins so the innermost
     * enclosing class is chosen.
     */
    public Optional<astClass> getEnclosingClass(int line) {
        // LSP lines start at 0 and parser lines at 1; LSP line 4 is parser line 5.
        int parserLine = line + 1;
        astClass best = null;
        int bestSpan = Integer.MAX_VALUE;
        for (astClass cls : classes) {
            int start = cls.getLineNum();
            // The end line is the deepest node line found, so a closing brace on a line of its own
            // lies outside the range.
            int end = computeMaxLine(cls);
            if (parserLine >= start && parserLine <= end) {
                int span = end - start;
                // Strict less-than keeps the first class in list order when two spans are equal.
                if (span < bestSpan) { best = cls; bestSpan = span; }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Find the function of the enclosing class whose line range encloses the
     * given 0-based LSP line. If the cursor is outside any class, or inside a
     * class but not inside any of its functions, returns the script-level
     * {@code main} function from the engine's script class.
     */
    public Optional<astFunctDef> getEnclosingFunction(int line) {
        Optional<astClass> cls = getEnclosingClass(line);
        // A line outside every class goes to script main, or empty when there is no script class.
        if (cls.isEmpty()) {
            // Top-level statements belong to main() in the engine's script class.
            return getScriptMainFunction();
        }
        int parserLine = line + 1;
        astFunctDef best = null;
        int bestSpan = Integer.MAX_VALUE;
        for (astFunctDef fn : cls.get().getAllFunctions()) {
            int start = fn.getLineNum();
            int end = computeMaxLine(fn);
            if (parserLine >= start && parserLine <= end) {
                int span = end - start;
                if (span < bestSpan) { best = fn; bestSpan = span; }
            }
        }
        if (best != null) return Optional.of(best);
        // Cursor is in a class but outside any function → fall back to script main.
        return getScriptMainFunction();
    }

    /**
     * Walks the AST subtree and returns the maximum line number seen.
     * Uses the {@link AstVisitor} DFS walker so statements nested in
     * if/while/try/catch blocks are included.
     */
    private static int computeMaxLine(astNode root) {
        // Starts from the root's own line so an empty subtree gives a span of zero, not a smaller
        // value.
        AtomicInteger max = new AtomicInteger(root.getLineNum());
        AstVisitor.walk(root, n -> {
            int ln = n.getLineNum();
            if (ln > max.get()) max.set(ln);
        });
        return max.get();
    }

    public static Builder builder(String uri, String content) {
        return new Builder(uri, content);
    }

    /**
     * Builder for {@link AussomDocument}. Required fields: {@code uri},
     * {@code content}. Everything else is optional and defaults to empty
     * collections / unsuccessful parse.
     */
    public static final class Builder {

        private final String uri;
        private final String content;
        /**
         * Empty defaults let build() run with only uri and content; classes(null) or
         * diagnostics(null) would make the constructor throw.
         */
        private List<astClass> classes = Collections.emptyList();
        private List<Diagnostic> diagnostics = Collections.emptyList();
        private boolean parseSuccess = false;
        private Map<String, List<astClass>> transitiveClasses = Collections.emptyMap();
        private TypeInfo typeInfo = TypeInfo.EMPTY;

        public Builder typeInfo(TypeInfo typeInfo) {
            this.typeInfo = typeInfo != null ? typeInfo : TypeInfo.EMPTY;
            return this;
        }

        private astClass scriptClass = null;

        private Builder(String uri, String content) {
            this.uri = uri;
            this.content = content;
        }

        public Builder classes(List<astClass> classes) {
            this.classes = classes;
            return this;
        }

        public Builder diagnostics(List<Diagnostic> diagnostics) {
            this.diagnostics = diagnostics;
            return this;
        }

        public Builder parseSuccess(boolean parseSuccess) {
            this.parseSuccess = parseSuccess;
            return this;
        }

        public Builder transitiveClasses(Map<String, List<astClass>> transitiveClasses) {
            this.transitiveClasses = transitiveClasses != null ? transitiveClasses : Collections.emptyMap();
            return this;
        }

        /**
         * The engine's script class for this document. Pass null if unknown.
         */
        public Builder scriptClass(astClass scriptClass) {
            this.scriptClass = scriptClass;
            return this;
        }

        public AussomDocument build() {
            return new AussomDocument(this);
        }
    }

    @Override
    public String toString() {
        return "AussomDocument{uri=" + uri
            + ", classes=" + classes.size()
            + ", diagnostics=" + diagnostics.size()
            + ", parseSuccess=" + parseSuccess
            + "}";
    }
}
