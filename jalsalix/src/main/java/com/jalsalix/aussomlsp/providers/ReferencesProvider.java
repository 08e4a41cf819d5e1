package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.jalsalix.aussomlsp.analysis.AstVisitor;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceContext;

/**
 * Finds all uses of the symbol at the cursor position across the workspace.
 *
 * <p>This implementation uses name-based AST walking.
 * It matches {@code FUNCTCALL} and {@code VAR} nodes whose name equals
 * the target symbol, so it does not perform scope-aware resolution.
 */
public class ReferencesProvider {

    private static final Logger LOG = Logger.getLogger(ReferencesProvider.class.getName());

    /**
     * Return all reference locations for the symbol under {@code position}.
     *
     * @param position The cursor position.
     * @param doc      The document the cursor is in.
     * @param index    The current workspace index.
     * @param context  Reference context (includeDeclaration hint).
     */
    public List<Location> findReferences(Position position,
                                          AussomDocument doc,
                                          WorkspaceIndex index,
                                          ReferenceContext context) {
        String symbol = TextUtils.extractWordAt(doc.getContent(), position);
        if (symbol.isEmpty()) {
            return new ArrayList<>();
        }
        LOG.fine("findReferences: '" + symbol + "'");

        List<Location> refs = new ArrayList<>();

        // Walk all documents in the workspace for uses of the symbol name.
        for (AussomDocument indexed : index.getAllDocuments()) {
            // Every document is walked, and any FUNCTCALL or VAR with the same name counts,
            // whatever it actually refers to.
            collectReferences(symbol, indexed, refs);
        }

        // Also walk the current doc if it is not yet in the index.
        if (index.getDocument(doc.getUri()).isEmpty()) {
            // The cursor's document is walked only when it is not indexed, so its uses are not
            // counted twice.
            collectReferences(symbol, doc, refs);
        }

        // If includeDeclaration, append the definition location.
        if (context != null && context.isIncludeDeclaration()) {
            // The definition is appended after all uses, with no check for a duplicate location
            // already in the list.
            index.findDefinitionAcrossWorkspace(symbol).ifPresent(refs::add);
        }

        LOG.fine("findReferences: '" + symbol + "' → " + refs.size() + " references");
        return refs;
    }

    // =========================================================================

    private void collectReferences(String symbol, AussomDocument doc, List<Location> out) {
        for (astClass cls : doc.getClasses()) {
            AstVisitor.walk(cls, node -> {
                if (isReference(node, symbol)) {
                    out.add(nodeToLocation(node, doc.getUri()));
                }
            });
        }
        doc.getScriptMainBody().ifPresent(body ->
            AstVisitor.walk(body, node -> {
                if (isReference(node, symbol)) {
                    out.add(nodeToLocation(node, doc.getUri()));
                }
            })
        );
    }

    private boolean isReference(astNode node, String symbol) {
        astNodeType type = node.getType();
        // Only calls and variable uses match; declarations themselves are never reported here.
        return (type == astNodeType.FUNCTCALL || type == astNodeType.VAR)
            && symbol.equals(node.getName());
    }

    private Location nodeToLocation(astNode node, String fallbackUri) {
        String nodeFile = node.getFileName();
        // The node's own file name takes priority over the URI of the document being walked.
        String locationUri = (nodeFile != null && !nodeFile.isBlank())
            ? SymbolTable.pathToUri(nodeFile) : fallbackUri;
        int lspLine = Math.max(0, node.getLineNum() - 1);
        int lspCol  = Math.max(0, node.getColNum()  - 1);
        String name = node.getName();
        // The range spans the name on one line, and a nameless node gets a width of one. For
        // example, "foo" at 1-based column 5 covers characters 4 to 7.
        int endCol  = lspCol + (name != null ? name.length() : 1);
        return new Location(locationUri,
            new Range(new Position(lspLine, lspCol), new Position(lspLine, endCol)));
    }
}
