package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astNode;
import com.aussom.ast.astObj;
import com.aussom.ast.astStatementList;
import com.aussom.ast.astVar;
import com.aussom.ast.expType;
import com.jalsalix.aussomlsp.providers.FunctionFormatter;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;

/**
 * A read-only index of all code structure in a single {@link AussomDocument}.
 * <p>
 * Built from an {@link AussomDocument#getClasses()} list and the document's
 * top-level script statements. The table's collections are unmodifiable once
 * constructed.
 */
public class SymbolTable {

    private static final Logger LOG = Logger.getLogger(SymbolTable.class.getName());

    private final String uri;
    private final Map<String, astClass> classByName;
    private final List<SymbolInformation> allSymbols;
    private final Map<String, astNode> scriptLocals;

    private SymbolTable(String uri,
                        Map<String, astClass> classByName,
                        List<SymbolInformation> allSymbols,
                        Map<String, astNode> scriptLocals) {
        this.uri = uri;
        this.classByName = Collections.unmodifiableMap(classByName);
        this.allSymbols = Collections.unmodifiableList(allSymbols);
        this.scriptLocals = Collections.unmodifiableMap(scriptLocals);
    }

    /**
     * Build a {@code SymbolTable} directly from a parsed {@link AussomDocument}.
     * The document already carries the classes, script body, and URI — no extra
     * arguments are needed.
     */
    public static SymbolTable fromDocument(AussomDocument doc) {
        Map<String, astClass> classByName = new LinkedHashMap<>();
        List<SymbolInformation> allSymbols = new ArrayList<>();
        Map<String, astNode> scriptLocals = new LinkedHashMap<>();

        // Class names key a LinkedHashMap, so a later class with the same name replaces the
        // earlier entry in lookups but both stay in allSymbols, and getClasses() keeps
        // first-insertion order.
        for (astClass cls : doc.getClasses()) {
            classByName.put(cls.getName(), cls);
            indexClass(cls, doc.getUri(), allSymbols);
        }
        // Script locals are indexed after every class, so their symbols follow all class symbols
        // in allSymbols.
        doc.getScriptMainBody().ifPresent(body -> indexScriptLocals(body, doc.getUri(), allSymbols, scriptLocals));

        LOG.fine("Built SymbolTable for " + doc.getUri()
                + ": " + classByName.size() + " classes, "
                + scriptLocals.size() + " script locals, "
                + allSymbols.size() + " symbols");
        return new SymbolTable(doc.getUri(), classByName, allSymbols, scriptLocals);
    }

    public String getUri() {
        return uri;
    }

    public List<astClass> getClasses() {
        // Returns a fresh mutable copy, so callers may change it without touching the table.
        return new ArrayList<>(classByName.values());
    }

    public Optional<astClass> findClass(String name) {
        return Optional.ofNullable(classByName.get(name));
    }

    /**
     * Look up a symbol by its simple name across all indexed classes and
     * script-level locals.  Returns the location of the first match found.
     * <p>
     * Classes are searched first (class name, functions, then members), then
     * script-level local variables.
     */
    public Optional<Location> findDefinition(String symbolName) {
        // Returns on the first hit, so a class name shadows a function or member of the same name
        // in a later class, and any class match shadows a script local.
        for (astClass cls : classByName.values()) {
            if (cls.getName().equals(symbolName)) {
                return Optional.of(nodeToLocation(cls, uri));
            }
            List<astFunctDef> overloads = cls.getFunctionsByName(symbolName);
            if (!overloads.isEmpty()) {
                // Only the first overload is reported; which one is first depends on
                // getFunctionsByName ordering.
                return Optional.of(nodeToLocation(overloads.get(0), uri));
            }
            if (cls.containsMember(symbolName)) {
                astNode member = cls.getMember(symbolName);
                return Optional.of(nodeToLocation(member, uri));
            }
        }
        astNode local = scriptLocals.get(symbolName);
        if (local != null) {
            return Optional.of(nodeToLocation(local, uri));
        }
        return Optional.empty();
    }

    public Optional<astFunctDef> findFunction(String className, String functionName) {
        astClass cls = classByName.get(className);
        if (cls == null) return Optional.empty();
        List<astFunctDef> overloads = cls.getFunctionsByName(functionName);
        if (overloads.isEmpty()) return Optional.empty();
        // Overloads cannot be told apart here; callers always get the first one.
        return Optional.of(overloads.get(0));
    }

    public List<SymbolInformation> getAllSymbols() {
        // Already wrapped as unmodifiable in the constructor, so it is returned directly.
        return allSymbols;
    }

    /** Returns simple-name → occurrence count across {@code fns}. */
    private static Map<String, Long> countByName(List<astFunctDef> fns) {
        Map<String, Long> counts = new HashMap<>();
        for (astFunctDef f : fns) {
            // merge with Long::sum starts each name at 1 and adds 1 per repeat, e.g. three "get"
            // overloads give get→3.
            counts.merge(f.getName(), 1L, Long::sum);
        }
        return counts;
    }

    /**
     * Walk the top-level script statement tree and add top-level assignments
     * (e.g. {@code i = 10;}) to the symbol index as {@link SymbolKind#Variable}
     * entries.
     */
    private static void indexScriptLocals(astStatementList body, String docUri,
                                          List<SymbolInformation> out,
                                          Map<String, astNode> localsOut) {
        if (body == null) return;
        AstVisitor.walk(body, node -> {
            // The walk visits every node, so assignments nested in blocks or loops are indexed
            // too, not just top-level statements.
            if (!(node instanceof astExpression expr)) return;
            expType t = expr.geteType();
            if (t != expType.ASSIGNMENT && t != expType.SET) return;
            astNode lhs = expr.getLeft();
            // Plain identifier only — skip this.x / obj.x / arr[i] LHS
            String name = plainIdentifierName(lhs);
            if (name == null) return;
            // First assignment wins.
            if (localsOut.containsKey(name)) return;
            // The stored node is the left-hand side, so the location points at the variable name,
            // not the whole statement.
            localsOut.put(name, lhs);
            out.add(toSymbolInfo(name, SymbolKind.Variable, lhs, docUri, null));
        });
    }

    /**
     * Return the simple variable name for {@code node} when it is a bare
     * identifier (no children, no index, no associative subscript); otherwise
     * {@code null}.
     */
    private static String plainIdentifierName(astNode node) {
        if (node == null) return null;
        // Any child means a dotted chain such as obj.x, which is not a plain local.
        if (node.getChild() != null) return null;
        if (node instanceof astObj obj) {
            if (obj.getIndex() != null) return null;
        } else if (node instanceof astVar v) {
            if (v.getAssociative() != null) return null;
        } else {
            // Only astObj and astVar nodes can name a local; every other node type is rejected.
            return null;
        }
        String name = node.getName();
        if (name == null || name.isBlank()) return null;
        // Bare this is never indexed as a local.
        if ("this".equals(name)) return null;
        return name;
    }

    // -----------------------------------------------------------------------
    // Index helpers
    // -----------------------------------------------------------------------

    private static void indexClass(astClass cls, String docUri, List<SymbolInformation> out) {
        // Enum-like classes switch both the class kind and every member kind below.
        boolean enumLike = AussomAst.isEnumLike(cls);
        // Class entry (Enum kind for enum-like classes)
        SymbolKind classKind = enumLike ? SymbolKind.Enum : SymbolKind.Class;
        out.add(toSymbolInfo(cls.getName(), classKind, cls, docUri, null));

        // Members — for enum-like classes, use EnumMember kind instead of Field.
        SymbolKind memberKind = enumLike ? SymbolKind.EnumMember : SymbolKind.Field;
        for (Map.Entry<String, astNode> entry : cls.getMembers().entrySet()) {
            out.add(toSymbolInfo(entry.getKey(), memberKind, entry.getValue(), docUri, cls.getName()));
        }

        // Functions: when a name has multiple overloads, disambiguate by
        // appending a compact signature suffix.
        Map<String, Long> nameCounts = countByName(cls.getAllFunctions());
        for (astFunctDef fn : cls.getAllFunctions()) {
            String name = fn.getName();
            // Constructors get a distinct kind.
            SymbolKind kind = name.equals(cls.getName()) ? SymbolKind.Constructor : SymbolKind.Method;
            // Only names that occur more than once get a signature suffix; a single function keeps
            // its plain name.
            String displayName = nameCounts.getOrDefault(name, 0L) > 1L
                    ? name + FunctionFormatter.compactSignature(fn)
                    : name;
            out.add(toSymbolInfo(displayName, kind, fn, docUri, cls.getName()));
        }
    }

    private static SymbolInformation toSymbolInfo(String name, SymbolKind kind,
                                                   astNode node, String docUri,
                                                   String containerName) {
        Location loc = nodeToLocation(node, docUri);
        return new SymbolInformation(name, kind, loc, containerName);
    }

    /**
     * Convert an AST node position to an LSP {@link Location}.
     * The node's {@code lineNum} is 1-based; LSP uses 0-based lines.
     *
     * <p>Uses the node's own {@link astNode#getFileName()} when set to produce
     * the URI. Falls back to {@code fallbackUri} only when the node carries no
     * file name.
     */
    static Location nodeToLocation(astNode node, String fallbackUri) {
        String nodeFile = node.getFileName();
        // A blank file name is treated like a missing one and falls back to the document URI.
        String locationUri = (nodeFile != null && !nodeFile.isBlank())
                ? pathToUri(nodeFile) : fallbackUri;
        // Clamped at 0 so a node with line or column 0 still yields a valid position; line 1 col 1
        // becomes 0,0.
        int lspLine = Math.max(0, node.getLineNum() - 1);
        int lspCol  = Math.max(0, node.getColNum()  - 1);
        Position start = new Position(lspLine, lspCol);
        // The range spans the node's name length on one line, e.g. col 5 with name "count" ends at
        // col 9.
        Position end   = new Position(lspLine, lspCol + node.getName().length());
        return new Location(locationUri, new Range(start, end));
    }

    /**
     * Convert a filesystem path to a URI; returns the path unchanged if that fails. A stdlib
     * name or path becomes its {@code aussom-stdlib:} URI, and a name that already is a URI
     * (such as {@code aussom-stdlib:/x.aus} or {@code untitled:1}) is kept.
     */
    public static String pathToUri(String path) {
        if (WorkspaceIndex.isStdlibPath(path)) return WorkspaceIndex.stdlibUri(path);
        // Two or more scheme letters, so a Windows drive such as C:\ is still a path.
        if (path.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) return path;
        try {
            // On success a relative path resolves against the working directory before becoming a
            // file URI.
            return Paths.get(path).toUri().toString();
        } catch (Exception e) {
            // Any failure returns the raw path, so the Location may carry a non-URI string.
            return path;
        }
    }
}
