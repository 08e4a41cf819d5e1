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
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.TypeInfoCollector;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;

/**
 * Provides hover documentation for symbols under the cursor.
 *
 * <p>Resolves the word at the cursor position and looks it up in the workspace
 * symbol index, the document's classes and its top-level locals.  When a
 * match is found it returns a formatted Markdown hover card showing the
 * declaration signature and any doc comment.
 */
public class HoverProvider {

    private static final Logger LOG = Logger.getLogger(HoverProvider.class.getName());

    /**
     * Return hover content for the word under {@code position} of {@code doc},
     * or {@code null} if no matching symbol is found.
     */
    public Hover getHover(Position position, AussomDocument doc, WorkspaceIndex index) {
        // The position is used only to pick out the word, and lookup is by name alone.
        String word = TextUtils.extractWordAt(doc.getContent(), position);
        if (word.isEmpty()) {
            LOG.finest("hover: no word at position");
            return null;
        }
        LOG.finest("hover: looking up '" + word + "'");

        // Check the workspace-wide index first, then fall back to the
        // live document.
        for (SymbolTable st : index.getAllSymbolTables()) {
            // The first indexed class that matches wins, so a same-named symbol in the live
            // document is shown only when nothing in the index matches.
            Hover h = searchForHover(word, st.getClasses());
            if (h != null) return h;
        }
        Hover h = searchForHover(word, doc.getClasses());
        if (h != null) return h;

        // Script-body symbols — resolve top-level local vars (`var x := ...`).
        return searchForTopLevelLocal(word, doc);
    }

    /**
     * Walk the script-main body for the first assignment whose left-side is
     * {@code word} and surface a small card showing {@code name : type}
     * followed by "top-level local". Returns {@code null} when no such
     * assignment exists.
     */
    private Hover searchForTopLevelLocal(String word, AussomDocument doc) {
        // Without a script body there are no top-level locals to resolve.
        Optional<astStatementList> bodyOpt = doc.getScriptMainBody();
        if (bodyOpt.isEmpty()) return null;
        // A lambda cannot assign a local variable, hence the AtomicReference. The walk still
        // visits every node, but once a match is stored the rest are no-ops, so "first" follows
        // the walk order.
        AtomicReference<astExpression> firstAssign = new AtomicReference<>();
        AstVisitor.walk(bodyOpt.get(), node -> {
            if (firstAssign.get() != null) return;
            if (!(node instanceof astExpression expr)) return;
            expType t = expr.geteType();
            // Both ASSIGNMENT and SET expressions count as the defining assignment.
            if (t != expType.ASSIGNMENT && t != expType.SET) return;
            astNode lhs = expr.getLeft();
            if (!word.equals(plainIdentifierName(lhs))) return;
            firstAssign.set(expr);
        });
        astExpression expr = firstAssign.get();
        if (expr == null) return null;
        // When inference gives null or blank, the card shows the name with no type.
        String inferred = TypeInfoCollector.inferLiteralOrNewType(expr.getRight());
        StringBuilder md = new StringBuilder();
        md.append("```aussom\n").append(word);
        if (inferred != null && !inferred.isBlank()) {
            md.append(" : ").append(inferred);
        }
        md.append("\n```\n\ntop-level local");
        return new Hover(new MarkupContent("markdown", md.toString()));
    }

    /** Returns the bare plain-identifier name on {@code node}, or null if
     *  it's not a simple unindexed identifier. */
    private static String plainIdentifierName(astNode node) {
        if (node == null) return null;
        // A node with a child is not a bare identifier and is rejected.
        if (node.getChild() != null) return null;
        if (node instanceof astObj obj) {
            if (obj.getIndex() != null) return null;
        } else if (node instanceof astVar v) {
            if (v.getAssociative() != null) return null;
        } else {
            return null;
        }
        String name = node.getName();
        if (name == null || name.isBlank()) return null;
        // Skip `this`.
        if ("this".equals(name)) return null;
        return name;
    }

    // =========================================================================

    private Hover searchForHover(String word, List<astClass> classes) {
        // Within each class the checks run in order: class name, then functions, then members. The
        // first class with any hit wins.
        for (astClass cls : classes) {
            if (cls.getName().equals(word)) {
                return buildClassHover(cls);
            }
            List<astFunctDef> overloads = cls.getFunctionsByName(word);
            if (!overloads.isEmpty()) {
                return buildOverloadsHover(cls, overloads);
            }
            if (cls.containsMember(word)) {
                astNode member = cls.getMember(word);
                return buildMemberHover(cls, word, member);
            }
        }
        return null;
    }

    // =========================================================================

    private Hover buildClassHover(astClass cls) {
        StringBuilder md = new StringBuilder();
        md.append("```aussom\n");
        if (cls.getStatic()) md.append("static ");
        md.append("class ").append(cls.getName());
        if (!cls.getExtendedClasses().isEmpty()) {
            md.append(" : ").append(String.join(", ", cls.getExtendedClasses()));
        }
        md.append("\n```");

        String docText = extractDocText(cls);
        if (!docText.isEmpty()) md.append("\n\n").append(docText);

        return new Hover(new MarkupContent("markdown", md.toString()));
    }

    private Hover buildOverloadsHover(astClass cls, List<astFunctDef> overloads) {
        StringBuilder md = new StringBuilder();

        // The count heading appears only when more than one overload exists.
        if (overloads.size() > 1) {
            md.append("**").append(overloads.size()).append(" overloads of `")
              .append(cls.getName()).append('.').append(overloads.get(0).getName()).append("`**\n\n");
        }

        for (int i = 0; i < overloads.size(); i++) {
            astFunctDef fdef = overloads.get(i);
            md.append("```aussom\n");
            md.append(accessTypeLabel(fdef))
              .append(cls.getName()).append('.')
              .append(FunctionFormatter.fullSignature(fdef));
            md.append("\n```");

            String docText = extractDocText(fdef);
            if (!docText.isEmpty()) md.append("\n\n").append(docText);

            // The separator goes only between entries, never after the last one.
            if (i < overloads.size() - 1) md.append("\n\n---\n\n");
        }

        return new Hover(new MarkupContent("markdown", md.toString()));
    }

    private Hover buildMemberHover(astClass cls, String name, astNode member) {
        StringBuilder md = new StringBuilder();
        md.append("```aussom\n");
        md.append(accessTypeLabel(member)).append(cls.getName()).append(".").append(name);
        // Only primitive types are shown, so for other members the type suffix is omitted.
        String typeLabel = FunctionFormatter.cTypeToString(member.getPrimType());
        if (!typeLabel.isEmpty()) md.append(" : ").append(typeLabel);
        md.append("\n```");

        String docText = extractDocText(member);
        if (!docText.isEmpty()) md.append("\n\n").append(docText);

        return new Hover(new MarkupContent("markdown", md.toString()));
    }

    private String accessTypeLabel(astNode node) {
        // The switch has no default, so it compiles only while the enum has exactly these three
        // constants; adding one breaks compilation here.
        if (node.getAccessType() == null) return "";
        return switch (node.getAccessType()) {
            case aPublic    -> "public ";
            case aProtected -> "protected ";
            case aPrivate   -> "private ";
        };
    }

    private String extractDocText(astNode node) {
        return DocUtils.extractDocText(node);
    }
}
