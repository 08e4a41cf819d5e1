package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astNode;
import com.aussom.ast.astObj;
import com.aussom.ast.astStatementList;
import com.aussom.ast.astVar;
import com.aussom.ast.expType;
import com.jalsalix.aussomlsp.analysis.AstVisitor;
import com.jalsalix.aussomlsp.analysis.AussomAst;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Provides document symbols and workspace symbols.
 *
 * Document symbols: top-level classes + enums, and inside each one its
 * members (fields) and methods; plus variables assigned in the script body.
 *
 * Workspace symbols: searches the WorkspaceIndex for SymbolInformation
 * entries matching the query string.
 */
public class SymbolProvider {

    private static final Logger LOG = Logger.getLogger(SymbolProvider.class.getName());

    // -- Document Symbols ------------------------------------------------------

    public List<DocumentSymbol> getDocumentSymbols(AussomDocument doc) {
        List<DocumentSymbol> result = new ArrayList<>();

        for (astClass cls : doc.getClasses()) {
            DocumentSymbol classSymbol = buildClassSymbol(cls);
            result.add(classSymbol);
        }

        // Script-level variables, found by walking the main body recursively.
        doc.getScriptMainBody().ifPresent(body -> collectScriptLocalSymbols(body, result));

        LOG.fine("documentSymbols for " + doc.getUri()
            + ": " + result.size() + " top-level symbols");
        return result;
    }

    /**
     * Adds Outline entries for plain variables that are the target of an
     * assignment or set anywhere in the script body.
     */
    private void collectScriptLocalSymbols(astStatementList body, List<DocumentSymbol> out) {
        Set<String> seen = new HashSet<>();
        AstVisitor.walk(body, (astNode node) -> {
            if (!(node instanceof astExpression)) return;
            astExpression expr = (astExpression) node;
            expType t = expr.geteType();
            if (t != expType.ASSIGNMENT && t != expType.SET) return;
            astNode lhs = expr.getLeft();
            String name = plainIdentifierName(lhs);
            if (name == null) return;
            // The first assignment in walk order decides the symbol's position, and later
            // reassignments are ignored.
            if (!seen.add(name)) return; // first site in walk order only
            Range range = nodeToRange(lhs);
            DocumentSymbol sym = new DocumentSymbol(name, SymbolKind.Variable, range, range);
            out.add(sym);
        });
    }

    /** Non-null simple {@code astVar} / {@code astObj} with no member chain or index. */
    private static String plainIdentifierName(astNode node) {
        if (node == null) return null;
        // A node with a child is a member chain such as "a.b", not a plain variable.
        if (node.getChild() != null) return null;
        if (node instanceof astObj) {
            // An indexed target such as "a[0]" is an element assignment and gets no symbol.
            if (((astObj) node).getIndex() != null) return null;
        } else if (node instanceof astVar) {
            if (((astVar) node).getAssociative() != null) return null;
        } else {
            return null;
        }
        String name = node.getName();
        if (name == null || name.isBlank()) return null;
        // "this" is excluded because assigning to it does not declare a script variable.
        if ("this".equals(name)) return null;
        return name;
    }

    // -- Workspace Symbols -----------------------------------------------------

    public List<SymbolInformation> workspaceSymbols(String query, WorkspaceIndex index) {
        List<SymbolInformation> results = index.workspaceSymbolSearch(query);
        LOG.fine("workspaceSymbols('" + query + "'): " + results.size() + " results");
        return results;
    }

    // -- Private helpers -------------------------------------------------------

    private DocumentSymbol buildClassSymbol(astClass cls) {
        Range classRange = nodeToRange(cls);
        boolean enumLike = AussomAst.isEnumLike(cls);
        // The enum check comes first, so an enum-like class is shown as Enum even when it is
        // static. A static non-enum class is shown as Module.
        SymbolKind classKind = enumLike
            ? SymbolKind.Enum
            : (cls.getStatic() ? SymbolKind.Module : SymbolKind.Class);
        DocumentSymbol classSymbol = new DocumentSymbol(
            cls.getName(), classKind, classRange, classRange
        );

        List<DocumentSymbol> children = new ArrayList<>();

        // Members (fields)
        for (Map.Entry<String, astNode> entry : cls.getMembers().entrySet()) {
            Range memberRange = nodeToRange(entry.getValue());
            children.add(new DocumentSymbol(
                entry.getKey(), enumLike ? SymbolKind.EnumMember : SymbolKind.Field,
                memberRange, memberRange
            ));
        }

        // Functions (methods and constructor)
        for (astFunctDef fn : cls.getAllFunctions()) {
            String fnName = fn.getName();
            Range fnRange = nodeToRange(fn);
            // A function with the same name as its class is listed as the constructor.
            SymbolKind kind = fnName.equals(cls.getName())
                ? SymbolKind.Constructor : SymbolKind.Method;

            DocumentSymbol sym = new DocumentSymbol(fnName, kind, fnRange, fnRange);
            sym.setDetail(FunctionFormatter.parenSignature(fn));
            children.add(sym);
        }

        classSymbol.setChildren(children);
        return classSymbol;
    }

    private Range nodeToRange(astNode node) {
        // Use the node's name length if available so the highlight spans the
        // actual identifier, not a single character.
        int lspLine = Math.max(0, node.getLineNum() - 1);
        int lspCol  = Math.max(0, node.getColNum()  - 1);
        String name = node.getName();
        // The range is one character wide when a node has no name. For example, a name "foo" at
        // column 5 gives columns 4 to 7.
        int endCol = lspCol + (name != null ? name.length() : 1);
        return new Range(new Position(lspLine, lspCol), new Position(lspLine, endCol));
    }
}
