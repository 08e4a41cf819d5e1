package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctCall;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.jalsalix.aussomlsp.analysis.AstVisitor;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides inlay parameter-name hints for function call arguments.
 *
 * <p>For each function call whose callee can be resolved to a definition,
 * shows the parameter name as a label before each argument expression that
 * lies within the visible {@code range}.
 *
 * <p><b>Example:</b>
 * <pre>
 * // Without hints:   add(5, 10)
 * // With hints:      add(a: 5, b: 10)
 * </pre>
 *
 * <p><b>Resolution strategy:</b>
 * <ol>
 *   <li>Walk every {@code astFunctCall} node in the document's classes and
 *       script body.</li>
 *   <li>Look up the callee name in the workspace index (falling back to the
 *       document's own classes) to find a matching {@link astFunctDef}
 *       (prefers an overload whose arity matches the call).</li>
 *   <li>Emit one {@link InlayHint} per argument, positioned at the argument
 *       expression's start, labelled with the corresponding parameter name
 *       and a trailing {@code ":"}.</li>
 * </ol>
 *
 * <p><b>Limitations:</b>
 * <ul>
 *   <li>Does not perform type-aware overload resolution; the first
 *       non-variadic overload whose arity envelope contains the call's
 *       argument count wins.</li>
 * </ul>
 */
public class InlayHintProvider {

    private static final Logger LOG = Logger.getLogger(InlayHintProvider.class.getName());

    public List<InlayHint> getInlayHints(Range range,
                                         AussomDocument doc,
                                         WorkspaceIndex index) {
        List<InlayHint> hints = new ArrayList<>();

        // Walk classes and the script body.
        for (astClass cls : doc.getClasses()) {
            AstVisitor.walk(cls, node -> {
                // The cast relies on every FUNCTCALL node being an astFunctCall.
                if (node.getType() == astNodeType.FUNCTCALL) {
                    processCall((astFunctCall) node, range, index, doc, hints);
                }
            });
        }
        doc.getScriptMainBody().ifPresent(body ->
            AstVisitor.walk(body, node -> {
                if (node.getType() == astNodeType.FUNCTCALL) {
                    processCall((astFunctCall) node, range, index, doc, hints);
                }
            })
        );

        LOG.finest("inlayHints: " + hints.size() + " hints for " + doc.getUri());
        return hints;
    }

    // --- helpers -----------------------------------------------------------

    private void processCall(astFunctCall call,
                              Range range,
                              WorkspaceIndex index,
                              AussomDocument doc,
                              List<InlayHint> out) {
        String name = call.getName();
        if (name == null || name.isEmpty()) return;

        astFunctDefArgsList argList = call.getArgs();
        if (argList == null) return;

        List<astNode> args = argList.getArgs();
        // The overload is chosen from the name and argument count only.
        Optional<astFunctDef> fdefOpt = findBestOverload(name, args.size(), doc, index);
        if (fdefOpt.isEmpty()) return;

        astFunctDef fdef = fdefOpt.get();
        astFunctDefArgsList paramList = fdef.getArgList();
        if (paramList == null) return;

        List<astNode> params = paramList.getArgs();
        // Arguments beyond the declared parameters get no hint, and unfilled parameters are simply
        // not shown. For example, 3 arguments against 2 parameters give 2 hints.
        int count = Math.min(params.size(), args.size());

        for (int i = 0; i < count; i++) {
            astNode arg   = args.get(i);
            astNode param = params.get(i);

            // AST lines and columns are 1-based while LSP positions are 0-based. The clamp keeps a
            // value of 0 from going negative.
            int lspLine = Math.max(0, arg.getLineNum() - 1);
            int lspCol  = Math.max(0, arg.getColNum()  - 1);
            Position hintPos = new Position(lspLine, lspCol);

            // Each argument is filtered separately, so a call that crosses the range boundary gets
            // hints only for its visible arguments.
            if (isInRange(hintPos, range)) {
                InlayHint hint = new InlayHint();
                hint.setPosition(hintPos);
                hint.setLabel(Either.forLeft(param.getName() + ":"));
                hint.setKind(InlayHintKind.Parameter);
                hint.setPaddingRight(true);
                out.add(hint);
            }
        }
    }

    private Optional<astFunctDef> findBestOverload(String name, int argCount,
                                                     AussomDocument doc,
                                                     WorkspaceIndex index) {
        List<astFunctDef> all = new ArrayList<>();

        for (SymbolTable st : index.getAllSymbolTables()) {
            for (astClass cls : st.getClasses()) {
                all.addAll(cls.getFunctionsByName(name));
            }
        }

        // The document's own classes are searched only when the index has no match; the two
        // sources are never merged.
        if (all.isEmpty()) {
            for (astClass cls : doc.getClasses()) {
                all.addAll(cls.getFunctionsByName(name));
            }
        }

        if (all.isEmpty()) return Optional.empty();

        // Prefer an overload whose arity envelope contains this call's arg count.
        // The first non-variadic match wins; a variadic match is the fallback.
        astFunctDef variadicMatch = null;
        for (astFunctDef f : all) {
            // Both arity bounds are inclusive. For example, minArity 1 and maxArity 3 accept 1 to
            // 3 arguments.
            if (argCount >= f.getMinArity() && argCount <= f.getMaxArity()) {
                if (f.isVariadic()) {
                    if (variadicMatch == null) variadicMatch = f;
                } else {
                    return Optional.of(f);
                }
            }
        }
        // When no overload's arity fits, the first collected overload is used anyway, so a hint is
        // shown whenever the name exists.
        if (variadicMatch != null) return Optional.of(variadicMatch);

        // Last resort: first overload regardless of arity.
        return Optional.of(all.get(0));
    }

    /**
     * Both range ends are inclusive. With an end of (5, 10), position (5, 10) is inside and (5,
     * 11) is outside.
     */
    private boolean isInRange(Position pos, Range range) {
        int startLine = range.getStart().getLine();
        int endLine   = range.getEnd().getLine();
        int line      = pos.getLine();
        if (line < startLine || line > endLine) return false;
        if (line == startLine && pos.getCharacter() < range.getStart().getCharacter()) return false;
        if (line == endLine   && pos.getCharacter() > range.getEnd().getCharacter())   return false;
        return true;
    }
}
