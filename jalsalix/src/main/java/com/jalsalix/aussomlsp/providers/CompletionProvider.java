package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astNode;
import com.aussom.types.cType;
import com.jalsalix.aussomlsp.analysis.AussomAst;
import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.IncludeCandidateResolver;
import com.jalsalix.aussomlsp.analysis.LocalScopeAnalyzer;
import com.jalsalix.aussomlsp.analysis.SymbolTable;
import com.jalsalix.aussomlsp.analysis.TypeResolver;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionItemLabelDetails;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Provides completions for AussomLSP.
 * <p>
 * Trigger modes:
 * <ul>
 *   <li><b>Include statement</b> (cursor after {@code include }) — include candidates
 *       from the workspace index that are not yet included.</li>
 *   <li><b>Member access</b> (cursor inside/at {@code identifier.partial}) — members
 *       of the resolved object's class, including inherited members. The object
 *       expression can be a single identifier ({@code foo}), a property chain
 *       ({@code Bar.outer.mid.}), or a mixed chain ({@code app.bar().field.partial}).
 *       Resolution is delegated to {@link TypeResolver}.</li>
 *   <li><b>Class-name position</b> (cursor just after the word {@code new}) — all
 *       class names known to the symbol index plus the current document's classes.</li>
 *   <li><b>Top-level</b> (anything else) — locals, keywords, builtin types, and class names.</li>
 * </ul>
 */
public class CompletionProvider {

    private static final Logger LOG =
        Logger.getLogger(CompletionProvider.class.getName());

    private static final List<String> KEYWORDS = Arrays.asList(
        "class", "enum", "include", "public", "protected", "private", "static",
        "extern", "return", "try", "catch", "throw", "new", "null",
        "if", "else", "switch", "case", "default", "while", "break",
        "for", "instanceof", "true", "false"
    );

    private static final List<String> BUILTIN_TYPES = Arrays.asList(
        "bool", "int", "double", "string", "list", "map", "object", "callback"
    );

    /** Matches {@code include <prefix>} where prefix is a (possibly empty) dotted
     *  identifier currently being typed. Group 1 = prefix. */
    private static final Pattern INCLUDE_CONTEXT_PATTERN =
        Pattern.compile("^\\s*include\\s+([\\w.]*)$");

    /** Matches an already-present include statement (single or dotted RHS). */
    private static final Pattern INCLUDE_STATEMENT_PATTERN =
        Pattern.compile("^\\s*include\\s+([\\w.]+)\\s*;");

    // ─── Entry point ───

    public CompletionList getCompletions(Position position,
                                          AussomDocument doc,
                                          WorkspaceIndex index) {
        String content = doc.getContent();
        String line = TextUtils.getLine(content, position.getLine());
        // The character index is clamped to the line length, so a cursor past the end of the line
        // doesn't throw.
        String prefix = line.substring(0, Math.min(position.getCharacter(), line.length()));

        LOG.finest("getCompletions at " + position + " prefix='" + prefix + "'");

        // A blank prefix returns an empty list marked incomplete, so the client asks again once a
        // character is typed.
        if (prefix.isBlank()) return incomplete(new ArrayList<>());

        // Include-statement context takes precedence over everything else: typing the
        // RHS of `include X.Y;` should offer include candidates, not class names.
        Matcher includeMatch = INCLUDE_CONTEXT_PATTERN.matcher(prefix);
        // matches() needs the whole prefix to be "include " plus an optional dotted word, so
        // "include a.b x" falls through.
        if (includeMatch.matches()) {
            return getIncludeCompletions(includeMatch.group(1), position, doc, index);
        }

        // This only fires when the prefix ends in a dot; typing after the dot ("foo.ba") goes to
        // the later branches.
        if (prefix.endsWith(".")) {
            // Member access — extract a chain of (name, isCall) segments and resolve
            // the type of the whole chain via TypeResolver.
            List<TextUtils.ChainSegment> chain =
                TextUtils.extractChainSegments(content, position);
            return complete(getMemberCompletionsForChain(chain, position, doc, index));
        }

        // For example, "x = new Fo" matches, while "renew Fo" does not because of the word
        // boundary.
        if (prefix.matches(".*\\bnew\\s+\\w*$")) {
            String wordPrefix = TextUtils.extractWordPrefix(content, position);
            return complete(getClassNameCompletions(index, doc, wordPrefix, true));
        }

        // Top-level completion: marked incomplete so the client asks again as more
        // characters are typed.
        String wordPrefix = TextUtils.extractWordPrefix(content, position);
        return incomplete(getTopLevelCompletions(position, doc, index, wordPrefix));
    }

    /** Build an incomplete CompletionList — the editor will request fresh items as
     *  the user keeps typing. */
    private static CompletionList incomplete(List<CompletionItem> items) {
        CompletionList list = new CompletionList(items);
        list.setIsIncomplete(true);
        return list;
    }

    /** Build a complete CompletionList — the items already represent the full
     *  set for the current trigger (member access, include path,
     *  class-name-after-`new`), so the editor can filter locally. */
    private static CompletionList complete(List<CompletionItem> items) {
        CompletionList list = new CompletionList(items);
        list.setIsIncomplete(false);
        return list;
    }

    // ─── Member access (chain) ───

    /**
     * Resolve the chain via {@link TypeResolver} and offer the members of the
     * resulting type. Handles three chain shapes:
     * <ol>
     *   <li>Pure property chain — {@code Bar.outer.mid.} → {@link TypeResolver#resolveChain}.</li>
     *   <li>Mixed call/prop chain — {@code app.bar().field.} → same path.</li>
     *   <li>Literal-rooted chain — seed from the literal type and walk the rest
     *       sequentially.</li>
     * </ol>
     */
    private List<CompletionItem> getMemberCompletionsForChain(
            List<TextUtils.ChainSegment> chain,
            Position position,
            AussomDocument doc,
            WorkspaceIndex index) {
        if (chain == null || chain.isEmpty()) return new ArrayList<>();

        // Build the resolution context once.
        astClass enclosingClass = doc.getEnclosingClass(position.getLine()).orElse(null);
        Map<String, String> localTypes = new HashMap<>();
        // Param types come from the enclosing function's signature; local-variable
        // types come from the locals collected at the cursor.
        Map<String, String> paramTypes = new HashMap<>();
        // Map-typed locals get a parallel map-keys entry so `m.` can offer
        // completions for the literal keys.
        Map<String, List<String>> localMapKeys = new HashMap<>();
        // Locals and parameter types are collected only inside a function; at class or file level
        // both maps stay empty.
        Optional<astFunctDef> enclosingFn = doc.getEnclosingFunction(position.getLine());
        if (enclosingFn.isPresent()) {
            List<LocalScopeAnalyzer.Local> locals =
                LocalScopeAnalyzer.collectLocals(enclosingFn.get(), position.getLine());
            for (LocalScopeAnalyzer.Local l : locals) {
                if (l.inferredType != null) localTypes.put(l.name, l.inferredType);
                if (l.mapKeys != null && !l.mapKeys.isEmpty()) {
                    localMapKeys.put(l.name, l.mapKeys);
                }
            }
            // Parameter types are looked up by the enclosing class and function name, so a
            // function outside any class gets none.
            if (enclosingClass != null) {
                Map<String, String> sigParams = doc.getTypeInfo()
                    .getParameterTypes(enclosingClass.getName())
                    .getOrDefault(enclosingFn.get().getName(), Map.of());
                paramTypes.putAll(sigParams);
            }
        }
        TypeResolver resolver = new TypeResolver(index);
        TypeResolver.Context ctx = new TypeResolver.Context(
            enclosingClass, localTypes, paramTypes, localMapKeys);

        Optional<String> finalType;
        // A literal-rooted chain starts from the literal's type and steps through the segments
        // after it, without the context.
        if (chain.get(0).literalType != null) {
            String t = chain.get(0).literalType;
            boolean ok = true;
            for (int i = 1; i < chain.size(); i++) {
                TextUtils.ChainSegment seg = chain.get(i);
                Optional<String> next = resolver.stepChain(t, seg.name, seg.call);
                // One unresolved step makes the whole chain unresolved, so no completions are
                // offered instead of partial ones.
                if (next.isEmpty()) { ok = false; break; }
                t = next.get();
            }
            finalType = ok ? Optional.of(t) : Optional.empty();
        } else {
            List<String>  names = new ArrayList<>(chain.size());
            List<Boolean> calls = new ArrayList<>(chain.size());
            for (TextUtils.ChainSegment seg : chain) {
                names.add(seg.name);
                calls.add(seg.call);
            }
            finalType = resolver.resolveChain(names, calls, ctx);
        }
        if (finalType.isEmpty()) {
            LOG.finest("Chain resolution failed for " + chain);
            return new ArrayList<>();
        }

        // Types with no indexed class, including builtins with no class entry, yield no members.
        astClass targetClass = resolver.findClass(finalType.get()).orElse(null);
        if (targetClass == null) {
            LOG.finest("Resolved type has no indexed class: " + finalType.get());
            return new ArrayList<>();
        }

        List<CompletionItem> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Map literal keys — when the chain is a single segment whose name
        // matches a local with collected mapKeys AND the resolved type is `map`,
        // prepend the key names. They sort ahead of class members (sortText "0_").
        if (chain.size() == 1 && "map".equals(finalType.get())) {
            String headName = chain.get(0).name;
            List<String> keys = ctx.localMapKeys.get(headName);
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    if (!seen.add(key)) continue;
                    CompletionItem item = new CompletionItem(key);
                    item.setKind(CompletionItemKind.Field);
                    item.setDetail("map key");
                    item.setSortText("0_" + key);
                    item.setFilterText(key);
                    items.add(item);
                }
            }
        }

        collectClassMembers(targetClass, index, items, seen);
        LOG.finest("Chain completions for " + chain + " \u2192 " + finalType.get()
            + ": " + items.size());
        return items;
    }

    /** Adds the fields and functions of {@code cls} and of its parent classes,
     *  skipping entries already in {@code seen}. */
    private void collectClassMembers(astClass cls,
                                      WorkspaceIndex index,
                                      List<CompletionItem> out,
                                      Set<String> seen) {
        // A class is visited once, so inheritance that loops back (A : A, or A : B : A) ends here.
        if (cls == null || !seen.add("class " + cls.getName())) return;

        boolean enumLike = AussomAst.isEnumLike(cls);

        for (Map.Entry<String, astNode> entry : cls.getMembers().entrySet()) {
            // The shared seen set lets keys and subclass members shadow parent members of the same
            // name.
            if (!seen.add(entry.getKey())) continue;
            CompletionItem item = new CompletionItem(entry.getKey());
            if (enumLike) {
                // Enum members get a distinct kind from instance fields.
                item.setKind(CompletionItemKind.EnumMember);
                item.setDetail("enum " + cls.getName());
            } else {
                item.setKind(CompletionItemKind.Field);
                item.setDetail(cls.getName() + " field");
            }
            String docText = extractDocText(entry.getValue());
            if (!docText.isEmpty()) {
                item.setDocumentation(new MarkupContent("markdown", docText));
            }
            out.add(item);
        }

        for (astFunctDef fdef : cls.getAllFunctions()) {
            // Functions are deduped by name plus arity range, so overloads with different arity
            // are all listed.
            String key = fdef.getName() + "/" + fdef.getMinArity() + "-" + fdef.getMaxArity();
            if (!seen.add(key)) continue;
            out.add(buildFunctionItem(cls.getName(), fdef));
        }

        for (String parentName : cls.getExtendedClasses()) {
            astClass parent = findClassInIndex(parentName, index);
            if (parent != null) {
                collectClassMembers(parent, index, out, seen);
            }
        }
    }

    /**
     * The first symbol table holding the name wins when several define it.
     */
    private astClass findClassInIndex(String name, WorkspaceIndex index) {
        for (SymbolTable st : index.getAllSymbolTables()) {
            Optional<astClass> cls = st.findClass(name);
            if (cls.isPresent()) return cls.get();
        }
        return null;
    }

    /** Build a Method completion item with a parameter-list snippet. */
    private CompletionItem buildFunctionItem(String className, astFunctDef fdef) {
        String name = fdef.getName();
        String parenSig = FunctionFormatter.parenSignature(fdef);

        CompletionItem item = new CompletionItem(name);
        item.setKind(CompletionItemKind.Method);
        // labelDetails carry the parameter list and the owning class name.
        CompletionItemLabelDetails details = new CompletionItemLabelDetails();
        details.setDetail(parenSig);
        if (className != null && !className.isEmpty()) {
            details.setDescription(className);
        }
        item.setLabelDetails(details);
        item.setDetail(className + "." + name + parenSig);
        item.setInsertText(buildFunctionSnippet(name, fdef));
        item.setInsertTextFormat(InsertTextFormat.Snippet);
        item.setFilterText(name);
        item.setSortText(name);

        String docText = extractDocText(fdef);
        if (!docText.isEmpty()) {
            item.setDocumentation(new MarkupContent("markdown", docText));
        }
        return item;
    }

    // ─── Class-name completions (new-position) ───

    private List<CompletionItem> getClassNameCompletions(WorkspaceIndex index,
                                                          AussomDocument doc,
                                                          String prefix,
                                                          boolean excludeEnums) {
        List<CompletionItem> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (SymbolTable st : index.getAllSymbolTables()) {
            for (astClass cls : st.getClasses()) {
                addClassNameItem(cls, prefix, excludeEnums, items, seen);
            }
        }
        // Also include classes from the current document
        for (astClass cls : doc.getClasses()) {
            addClassNameItem(cls, prefix, excludeEnums, items, seen);
        }

        return items;
    }

    private void addClassNameItem(astClass cls, String prefix, boolean excludeEnums,
                                    List<CompletionItem> out, Set<String> seen) {
        if (cls == null) return;
        String name = cls.getName();
        if (name == null || name.isEmpty()) return;
        // The name is marked seen before the prefix and enum filters, so a duplicate from the
        // current document never re-adds it.
        if (!seen.add(name)) return;
        if (!prefix.isEmpty() && !name.startsWith(prefix)) return;

        boolean enumLike = AussomAst.isEnumLike(cls);
        if (enumLike && excludeEnums) return;

        CompletionItem item = new CompletionItem(name);
        if (enumLike) {
            item.setKind(CompletionItemKind.Enum);
            item.setDetail("enum " + name);
        } else {
            item.setKind(CompletionItemKind.Class);
            item.setDetail("class " + name);
        }

        String docText = extractDocText(cls);
        if (!docText.isEmpty()) {
            item.setDocumentation(new MarkupContent("markdown", docText));
        }
        out.add(item);
    }

    // ─── Top-level completions ───

    private List<CompletionItem> getTopLevelCompletions(Position position,
                                                         AussomDocument doc,
                                                         WorkspaceIndex index,
                                                         String prefix) {
        List<CompletionItem> items = new ArrayList<>();

        // Local-scope identifiers — parameters and `local` declarations
        // visible at the cursor.
        Optional<astFunctDef> enclosingFn =
            doc.getEnclosingFunction(position.getLine());
        if (enclosingFn.isPresent()) {
            List<LocalScopeAnalyzer.Local> locals = LocalScopeAnalyzer.collectLocals(
                enclosingFn.get(), position.getLine());
            for (LocalScopeAnalyzer.Local local : locals) {
                if (!prefix.isEmpty() && !local.name.startsWith(prefix)) continue;
                CompletionItem item = new CompletionItem(local.name);
                item.setKind(CompletionItemKind.Variable);
                // Locals of any kind other than parameter are labelled as local variables.
                item.setDetail(local.kind == LocalScopeAnalyzer.Local.Kind.PARAMETER
                    ? "parameter" : "local variable");
                // Sort these AHEAD of class names so a freshly-typed identifier
                // ranks above any class with the same prefix.
                item.setSortText("0_" + local.name);
                item.setFilterText(local.name);
                items.add(item);
            }
        }

        for (String kw : KEYWORDS) {
            if (!prefix.isEmpty() && !kw.startsWith(prefix)) continue;
            CompletionItem item = new CompletionItem(kw);
            item.setKind(CompletionItemKind.Keyword);
            // The sort prefixes rank locals (0_) first, then keywords (2_), builtin types (3_) and
            // classes (4_).
            item.setSortText("2_" + kw);
            items.add(item);
        }

        for (String type : BUILTIN_TYPES) {
            if (!prefix.isEmpty() && !type.startsWith(prefix)) continue;
            CompletionItem item = new CompletionItem(type);
            item.setKind(CompletionItemKind.TypeParameter);
            item.setSortText("3_" + type);
            items.add(item);
        }

        // Enums are kept in at top level (excludeEnums=false).
        for (CompletionItem item : getClassNameCompletions(index, doc, prefix, false)) {
            // This overwrites any sortText set by addClassNameItem, which sets none.
            item.setSortText("4_" + item.getLabel());
            items.add(item);
        }

        return items;
    }

    // ─── Helpers ───

    private String buildFunctionSnippet(String name, astFunctDef fdef) {
        astFunctDefArgsList argList = fdef.getArgList();
        if (argList == null || argList.getArgs().isEmpty()) {
            return name + "()$0";
        }
        StringBuilder sb = new StringBuilder(name).append("(");
        List<astNode> args = argList.getArgs();
        for (int i = 0; i < args.size(); i++) {
            // Each argument becomes a numbered tab stop, for example f(${1:a}, ${2:b})$0, with $0
            // as the final cursor.
            sb.append("${").append(i + 1).append(":").append(args.get(i).getName()).append("}");
            if (i < args.size() - 1) sb.append(", ");
        }
        sb.append(")$0");
        return sb.toString();
    }

    private String extractDocText(astNode node) {
        return DocUtils.extractDocText(node);
    }

    static String cTypeToString(cType type) {
        return FunctionFormatter.cTypeToString(type);
    }

    // ─── Include-statement completions ───

    /**
     * Build completions for an {@code include <prefix>} context. Resolver candidates whose
     * name starts with the partial-typed prefix are offered, sorted by source priority
     * (base stdlib first → CLI stdlib → document dir → module path). Already-included
     * names (declared on other lines of the current document) are excluded.
     *
     * <p>Each {@link CompletionItem} carries a {@link TextEdit} that replaces the partially
     * typed prefix with the chosen full dotted name.
     */
    private CompletionList getIncludeCompletions(String partial,
                                                  Position position,
                                                  AussomDocument doc,
                                                  WorkspaceIndex index) {
        if (partial == null) partial = "";
        // For example, a cursor at column 12 with partial "a.b" gives a start column of 9, which
        // is the start of the typed prefix.
        int partialStartCol = position.getCharacter() - partial.length();

        Set<String> alreadyIncluded = collectAlreadyIncluded(doc, position.getLine());

        List<IncludeCandidateResolver.Candidate> candidates =
            index.getIncludeCandidates(doc.getUri());

        List<CompletionItem> items = new ArrayList<>();
        // Candidates arrive in resolver order, so the first source listing a name decides its
        // detail and sort rank.
        Set<String> seen = new LinkedHashSet<>();   // dedupe by name; first-seen wins

        for (IncludeCandidateResolver.Candidate c : candidates) {
            // A name is marked seen before the already-included check, so a skipped duplicate
            // can't slip in from a later source.
            if (!seen.add(c.name)) continue;
            if (alreadyIncluded.contains(c.name)) continue;
            if (!partial.isEmpty() && !c.name.startsWith(partial)) continue;
            items.add(buildIncludeItem(c, position, partialStartCol));
        }

        LOG.finest("Include completions for '" + partial + "': " + items.size());
        return complete(items);
    }

    private CompletionItem buildIncludeItem(IncludeCandidateResolver.Candidate c,
                                             Position cursor,
                                             int partialStartCol) {
        CompletionItem item = new CompletionItem(c.name);
        item.setKind(CompletionItemKind.Module);
        item.setFilterText(c.name);
        // sortText is a string compare — prepending a per-source prefix forces ordering.
        item.setSortText(sortPrefixForSource(c.source) + "_" + c.name);
        item.setDetail(describeSource(c));

        // Replace the partially-typed prefix with the full chosen name.
        Range range = new Range(
            new Position(cursor.getLine(), Math.max(0, partialStartCol)),
            new Position(cursor.getLine(), cursor.getCharacter()));
        TextEdit edit = new TextEdit(range, c.name);
        item.setTextEdit(Either.forLeft(edit));

        return item;
    }

    private static String sortPrefixForSource(IncludeCandidateResolver.Source source) {
        switch (source) {
            case BASE_STDLIB:  return "0";
            case CLI_STDLIB:   return "1";
            case DOCUMENT_DIR: return "2";
            case MODULE_PATH:  return "3";
            // Any other source sorts last.
            default:           return "4";
        }
    }

    private static String describeSource(IncludeCandidateResolver.Candidate c) {
        switch (c.source) {
            case BASE_STDLIB:  return "aussom-base stdlib";
            case CLI_STDLIB:   return "aussom-cli stdlib";
            case DOCUMENT_DIR: return "document directory";
            case MODULE_PATH:  return "module path: " + c.location;
            default:           return c.location == null ? "" : c.location;
        }
    }

    /**
     * Scan the document for include statements already present (on lines
     * other than {@code currentLine}) so the popup can offer only what's still missing.
     */
    private static Set<String> collectAlreadyIncluded(AussomDocument doc, int currentLine) {
        Set<String> result = new HashSet<>();
        String content = doc.getContent();
        if (content == null || content.isEmpty()) return result;
        // A limit of -1 keeps trailing empty strings, so line indexes stay aligned with editor
        // line numbers.
        String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // The line being edited is skipped so its own half-typed include doesn't hide matching
            // candidates.
            if (i == currentLine) continue;   // skip the line currently being edited
            Matcher m = INCLUDE_STATEMENT_PATTERN.matcher(lines[i]);
            // find() takes only the first include statement on each line.
            if (m.find()) {
                result.add(m.group(1));
            }
        }
        return result;
    }
}
