package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Provides code actions (quick fixes) for AussomLSP.
 * Currently supports: "Add missing include" when a class is referenced but not included.
 */
public class CodeActionProvider {

    private static final Logger LOG =
        Logger.getLogger(CodeActionProvider.class.getName());

    /**
     * Every diagnostic in the request context is checked on its own, so one class can be offered
     * once per diagnostic that mentions it.
     */
    public List<CodeAction> getCodeActions(CodeActionParams params,
                                            AussomDocument doc,
                                            WorkspaceIndex index) {
        List<CodeAction> actions = new ArrayList<>();

        for (Diagnostic diag : params.getContext().getDiagnostics()) {
            actions.addAll(buildMissingIncludeActions(diag, doc, index));
        }

        LOG.fine("codeActions: " + actions.size() + " actions for " + doc.getUri());
        return actions;
    }

    private List<CodeAction> buildMissingIncludeActions(Diagnostic diag,
                                                          AussomDocument doc,
                                                          WorkspaceIndex index) {
        List<CodeAction> actions = new ArrayList<>();
        String message = diag.getMessage();
        // Diagnostics with no message text can't name a class, so they yield no actions.
        if (message == null) return actions;

        // Check every class name we know about – if the diagnostic mentions it, offer an include.
        // The name must stand as a whole word, so a short class name inside a longer word in the
        // message does not match.
        Set<String> words = new HashSet<>(Arrays.asList(message.split("\\W+")));
        Set<String> offered = new HashSet<>();
        for (SymbolTable st : index.getAllSymbolTables()) {
            for (astClass cls : st.getClasses()) {
                String className = cls.getName();
                if (words.contains(className)
                        && !isAlreadyIncluded(doc, className) && offered.add(className)) {
                    // The same class name found in several symbol tables is offered once.
                    actions.add(buildAddIncludeAction(doc.getUri(), className, diag));
                }
            }
        }

        return actions;
    }

    /**
     * This is a text search over the whole document, so a commented-out "include Name" also counts
     * as included. The lower-case form is the one the quick fix inserts.
     */
    private boolean isAlreadyIncluded(AussomDocument doc, String name) {
        String content = doc.getContent();
        return content.contains("include " + name) || content.contains("include " + name.toLowerCase());
    }

    private CodeAction buildAddIncludeAction(String uri, String className, Diagnostic diag) {
        String title = "Add 'include " + className + ";'";
        // The edit is a zero-width insert at line 0, column 0, so the include always lands above
        // the first line.
        TextEdit edit = new TextEdit(
            new Range(new Position(0, 0), new Position(0, 0)),
            "include " + className.toLowerCase() + ";\n"
        );
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        workspaceEdit.setChanges(Map.of(uri, List.of(edit)));

        CodeAction action = new CodeAction(title);
        action.setKind("quickfix");
        action.setDiagnostics(List.of(diag));
        action.setEdit(workspaceEdit);
        return action;
    }
}
