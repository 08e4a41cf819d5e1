package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astNode;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureInformation;

/**
 * Provides signature help (parameter hints) as the user types inside a call's
 * parentheses.
 *
 * <p>Detection strategy: scan {@code upToCursor} from end to start tracking paren
 * depth and string state. When we hit an unmatched {@code (}, the identifier
 * immediately before it is the callee name; counting the top-level commas
 * between that {@code (} and the cursor gives the active parameter index.
 *
 * <p>Nested calls: {@code foo(bar(1, |))} → the scanner grabs {@code bar} as the
 * unmatched paren before the cursor region.
 */
public class SignatureHelpProvider {

    private static final Logger LOG = Logger.getLogger(SignatureHelpProvider.class.getName());

    public SignatureHelp getSignatureHelp(Position position, AussomDocument doc, WorkspaceIndex index) {
        String upToCursor = TextUtils.getContentUpTo(doc.getContent(), position);
        if (upToCursor.isEmpty()) return null;

        SignatureContext ctx = parseContext(upToCursor);
        if (ctx == null) {
            LOG.finest("signatureHelp: not inside a function call");
            return null;
        }
        LOG.finest("signatureHelp: function='" + ctx.functionName
            + "' activeParam=" + ctx.activeParameter);

        List<astFunctDef> overloads = findOverloadsAcross(ctx.functionName, doc, index);
        if (overloads.isEmpty()) return null;

        List<SignatureInformation> sigs = new ArrayList<>(overloads.size());
        for (astFunctDef fdef : overloads) {
            sigs.add(buildSignatureInfo(fdef));
        }

        SignatureHelp help = new SignatureHelp();
        help.setSignatures(sigs);
        // The active parameter index is reported even when it is past the chosen overload's
        // parameter count.
        help.setActiveSignature(pickActiveSignature(overloads, ctx.activeParameter));
        help.setActiveParameter(ctx.activeParameter);
        return help;
    }

    /**
     * Picks an overload whose arity range covers the number of args the user
     * has typed so far ({@code activeParameter + 1} arguments are present).
     * The first covering variadic overload is only kept as a fallback while a
     * later covering overload is searched for. If none covers it, returns 0.
     */
    private int pickActiveSignature(List<astFunctDef> overloads, int activeParameter) {
        // The cursor sits in argument activeParameter, so that many commas means activeParameter +
        // 1 arguments. For example, "f(a, b|" gives index 1 and needed arity 2.
        int neededArity = activeParameter + 1;
        int variadicIdx = -1;
        for (int i = 0; i < overloads.size(); i++) {
            astFunctDef f = overloads.get(i);
            int min = f.getMinArity();
            int max = f.getMaxArity();
            if (neededArity >= min && neededArity <= max) {
                // A non-variadic covering overload wins right away. A second covering variadic one
                // also wins, so the first variadic one is returned only when nothing else covers
                // the arity.
                if (!f.isVariadic() || variadicIdx != -1) {
                    return i;
                }
                variadicIdx = i;
            }
        }
        // Falls back to the first overload when no arity range matches.
        return variadicIdx >= 0 ? variadicIdx : 0;
    }

    // -- Context detection -----------------------------------------------------

    private SignatureContext parseContext(String upToCursor) {
        int depth = 0;
        boolean inDoubleString = false;
        boolean inSingleString = false;

        // Scanning backwards, quote toggling assumes balanced quotes before the cursor. Escaped
        // quotes are not recognised and will flip the string state.
        for (int i = upToCursor.length() - 1; i >= 0; i--) {
            char c = upToCursor.charAt(i);

            // string state - skip over string contents
            if (c == '"' && !inSingleString) { inDoubleString = !inDoubleString; continue; }
            if (c == '\'' && !inDoubleString) { inSingleString = !inSingleString; continue; }
            if (inDoubleString || inSingleString) continue;

            if (c == ')') {
                depth++;
            } else if (c == '(') {
                // Reaching '(' at depth 0 means no ')' after it closed it, so the cursor is inside
                // this call.
                if (depth <= 0) {
                    // unmatched open paren - this is our function call
                    String before = upToCursor.substring(0, i).stripTrailing();
                    String functionName = extractIdentifierAtEnd(before);
                    // A '(' with no identifier in front, such as a grouping paren, ends the search
                    // with no help rather than looking further out.
                    if (functionName.isEmpty()) return null;

                    String argsText = upToCursor.substring(i + 1);
                    int activeParam = countActiveParameter(argsText);
                    return new SignatureContext(functionName, activeParam);
                }
                depth--;
            }
        }
        return null; // no unmatched '(' found
    }

    /**
     * Counts commas at depth 0 within {@code argsText}, giving the
     * zero-based active parameter index.
     */
    private int countActiveParameter(String argsText) {
        int count = 0;
        int depth = 0;
        boolean inDouble = false;
        boolean inSingle = false;
        for (char c : argsText.toCharArray()) {
            if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (!inDouble && !inSingle) {
                // Brackets count toward depth too, so commas inside list literals or nested calls
                // do not advance the parameter.
                if (c == '(' || c == '[') depth++;
                else if (c == ')' || c == ']') depth--;
                else if (c == ',' && depth == 0) count++;
            }
        }
        return count;
    }

    /**
     * Extracts the identifier that ends at the end of {@code text}
     * (after stripping trailing whitespace the caller already performed).
     */
    private String extractIdentifierAtEnd(String text) {
        int end   = text.length();
        int start = end;
        // Returns an empty string when the text does not end in an identifier character.
        while (start > 0 && TextUtils.isIdentChar(text.charAt(start - 1))) {
            start--;
        }
        return text.substring(start, end);
    }

    // -- Symbol lookup ---------------------------------------------------------

    /**
     * Collects all functions named {@code name} from the indexed workspace
     * classes; only if none are found, the current document's classes are
     * searched instead. Empty list if nothing matches.
     */
    private List<astFunctDef> findOverloadsAcross(String name, AussomDocument doc, WorkspaceIndex index) {
        List<astFunctDef> out = new ArrayList<>();
        // Overloads from every indexed class with this name are merged, whatever the receiver, so
        // same-named methods of unrelated classes appear together.
        for (SymbolTable st : index.getAllSymbolTables()) {
            for (astClass cls : st.getClasses()) {
                out.addAll(cls.getFunctionsByName(name));
            }
        }
        // The current document is searched only when the index has no match. This covers files
        // that are not yet indexed.
        if (out.isEmpty()) {
            for (astClass cls : doc.getClasses()) {
                out.addAll(cls.getFunctionsByName(name));
            }
        }
        return out;
    }

    // -- Signature building ----------------------------------------------------

    private SignatureInformation buildSignatureInfo(astFunctDef fdef) {
        List<ParameterInformation> params = new ArrayList<>();
        astFunctDefArgsList argList = fdef.getArgList();
        if (argList != null) {
            for (astNode arg : argList.getArgs()) {
                params.add(new ParameterInformation(FunctionFormatter.paramLabel(arg)));
            }
        }
        SignatureInformation sig = new SignatureInformation(FunctionFormatter.fullSignature(fdef));
        sig.setParameters(params);
        String docText = DocUtils.extractDocText(fdef);
        // Blank doc text is left off so the client shows no empty documentation panel.
        if (!docText.isBlank()) {
            sig.setDocumentation(new MarkupContent("markdown", docText));
        }
        return sig;
    }

    private record SignatureContext(String functionName, int activeParameter) {}
}
