package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astBool;
import com.aussom.ast.astClass;
import com.aussom.ast.astDouble;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astInt;
import com.aussom.ast.astList;
import com.aussom.ast.astMap;
import com.aussom.ast.astNewInst;
import com.aussom.ast.astNode;
import com.aussom.ast.astObj;
import com.aussom.ast.astReturn;
import com.aussom.ast.astString;
import com.aussom.ast.astVar;
import com.aussom.ast.doc.docAnnotation;
import com.aussom.ast.expType;
import com.aussom.types.cType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Stateless collector that scans a list of {@link astClass} nodes and produces a
 * {@link TypeInfo} snapshot of inferred member / function-return / parameter types.
 *
 * <p>Strategies (low → high priority; later steps override earlier ones):
 * <ol>
 *   <li>Member declaration initialisers — literal or {@code new X()}</li>
 *   <li>{@code this.x = literal/new} assignments inside any function body</li>
 *   <li>Function parameters — declared primitive type or DocBlock "is a&lt;X&gt;" phrase</li>
 *   <li>Function return types — DocBlock {@code @r}/{@code @return} or body return-statement scan</li>
 * </ol>
 *
 * <p>Edge cases:
 * <ul>
 *   <li>Conflicting member types → the last assignment seen wins</li>
 *   <li>Functions with zero or multiple distinct return types → omitted from map</li>
 *   <li>Return values are read via {@link AstReflect#getReturnValue}.
 *       DocBlock inference takes priority over the body scan.</li>
 *   <li>DocBlock misparse → skip silently, no crash</li>
 * </ul>
 */
public final class TypeInfoCollector {

    private static final Logger LOG = Logger.getLogger(TypeInfoCollector.class.getName());

    static final Set<String> PRIMITIVES = Set.of(
            "bool", "int", "double", "string", "list", "map", "object", "callback");

    private TypeInfoCollector() {}

    /**
     * Collect type info for every class in {@code classes}.
     *
     * @param classes        the classes to scan
     * @param knownClassNames simple names of all known classes — used to
     *                       disambiguate DocBlock type phrases
     */
    public static TypeInfo collect(List<astClass> classes, Set<String> knownClassNames) {
        // LinkedHashMap keeps iteration order deterministic
        Map<String, Map<String, String>> memberTypes        = new LinkedHashMap<>();
        Map<String, Map<String, String>> functionReturnTypes = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, String>>> parameterTypes = new LinkedHashMap<>();

        // Null or empty input shares the EMPTY singleton rather than building a new instance.
        if (classes == null || classes.isEmpty()) return TypeInfo.EMPTY;

        // Phase 1 — strategy 1: explicit member declarations (lowest priority)
        for (astClass cls : classes) {
            String clsName = cls.getName();
            Map<String, String> members = new LinkedHashMap<>();
            for (Map.Entry<String, astNode> entry : cls.getMembers().entrySet()) {
                String t = inferLiteralOrNewType(entry.getValue());
                if (t != null) members.put(entry.getKey(), t);
            }
            // Classes with no inferable member are left out, so memberType() reports them as
            // empty.
            if (!members.isEmpty()) memberTypes.put(clsName, members);
        }

        // Phase 2 — strategy 2: `this.x = literal/new` body assignments (may override phase 1)
        for (astClass cls : classes) {
            String clsName = cls.getName();
            for (astFunctDef fn : cls.getAllFunctions()) {
                AstVisitor.walk(fn.getInstructionList(), node -> {
                    if (!(node instanceof astExpression expr)) return;
                    expType t = expr.geteType();
                    if (t != expType.ASSIGNMENT && t != expType.SET) return;
                    String memberName = extractThisMemberName(expr.getLeft());
                    if (memberName == null) return;
                    String rhsType = inferLiteralOrNewType(expr.getRight());
                    if (rhsType == null) return;
                    // put overwrites, so the last this.x assignment walked wins over both
                    // declarations and earlier assignments.
                    memberTypes
                            .computeIfAbsent(clsName, k -> new LinkedHashMap<>())
                            .put(memberName, rhsType);
                });
            }
        }

        // Phase 3 — strategy 3: function parameters
        for (astClass cls : classes) {
            String clsName = cls.getName();
            for (astFunctDef fn : cls.getAllFunctions()) {
                Map<String, String> params = collectParameterTypes(fn, knownClassNames);
                if (!params.isEmpty()) {
                    parameterTypes
                            .computeIfAbsent(clsName, k -> new LinkedHashMap<>())
                            .put(fn.getName(), params);
                }
            }
        }

        // Phase 4 — strategy 4: function return types (computed last so the
        //            body scan can resolve `return this.x` using member types)
        for (astClass cls : classes) {
            String clsName = cls.getName();
            // Member types are final here since phases 1 and 2 are done; return this.x resolves
            // against them.
            Map<String, String> known = memberTypes.getOrDefault(clsName, Map.of());
            Map<String, String> returns = new LinkedHashMap<>();
            for (astFunctDef fn : cls.getAllFunctions()) {
                String returnType = inferFunctionReturnType(cls, fn, known, knownClassNames);
                // Overloads share one key, so the last overload with an inferred type wins.
                if (returnType != null) returns.put(fn.getName(), returnType);
            }
            if (!returns.isEmpty()) functionReturnTypes.put(clsName, returns);
        }

        return new TypeInfo(memberTypes, functionReturnTypes, parameterTypes);
    }

    // -----------------------------------------------------------------------
    // Strategy helpers
    // -----------------------------------------------------------------------

    /**
     * Infer the Aussom type of a literal or {@code new X()} initializer.
     * Returns a simple class name, a primitive name, or {@code null} if the
     * node is not a recognised literal shape.
     */
    public static String inferLiteralOrNewType(astNode node) {
        if (node == null) return null;
        if (node instanceof astNewInst) {
            String n = ((astNewInst) node).getName();
            // A blank class name after new is treated as unknown rather than recorded.
            return (n == null || n.isBlank()) ? null : n;
        }
        if (node instanceof astString)  return "string";
        if (node instanceof astInt)     return "int";
        if (node instanceof astDouble)  return "double";
        if (node instanceof astBool)    return "bool";
        if (node instanceof astList)    return "list";
        if (node instanceof astMap)     return "map";
        return null;
    }

    /**
     * Extract the member name from a {@code this.x} LHS shape represented as
     * {@code astObj/astVar(this) → child(x)}. Returns {@code null} for any
     * other shape (deeper chains, other receivers, bare {@code x}).
     */
    static String extractThisMemberName(astNode lhs) {
        if (lhs == null) return null;
        if (!(lhs instanceof astObj) && !(lhs instanceof astVar)) return null;
        String head = lhs.getName();
        if (!"this".equals(head)) return null;
        astNode child = lhs.getChild();
        if (child == null) return null;
        // `this.x` only — `this.x.y` is a deeper chain, ignore.
        if (child.getChild() != null) return null;
        String memberName = child.getName();
        if (memberName == null || memberName.isBlank()) return null;
        // this.this is not treated as a member name.
        if ("this".equals(memberName)) return null;
        return memberName;
    }

    private static Map<String, String> collectParameterTypes(astFunctDef fn, Set<String> knownClassNames) {
        Map<String, String> result = new LinkedHashMap<>();
        astFunctDefArgsList argList = fn.getArgList();
        if (argList == null) return result;

        // Pre-parse the DocBlock once
        Map<String, String> docTypes = paramTypesFromDoc(fn, knownClassNames);

        for (astNode arg : argList.getArgs()) {
            if (arg == null) continue;
            String name = arg.getName();
            // Unnamed arguments cannot be keyed and are skipped.
            if (name == null || name.isBlank()) continue;

            // Declared primitive type takes precedence over DocBlock phrase
            String typeFromSig = primTypeToString(arg.getPrimType());
            if (typeFromSig != null) {
                // A declared type overrides any DocBlock phrase for the same parameter.
                result.put(name, typeFromSig);
            } else if (docTypes.containsKey(name)) {
                result.put(name, docTypes.get(name));
            }
        }
        return result;
    }

    private static String primTypeToString(cType t) {
        if (t == null) return null;
        switch (t) {
            case cBool:     return "bool";
            case cInt:      return "int";
            case cDouble:   return "double";
            case cString:   return "string";
            case cList:     return "list";
            case cMap:      return "map";
            case cObject:   return "object";
            case cCallback: return "callback";
            // Untyped parameters return null so the DocBlock phrase can supply the type.
            default:        return null;      // defer to DocBlock
        }
    }

    private static Map<String, String> paramTypesFromDoc(astFunctDef fn, Set<String> knownClassNames) {
        Map<String, String> out = new LinkedHashMap<>();
        if (fn.getDocNode() == null) return out;
        for (docAnnotation da : fn.getDocNode().getDocAnnotations()) {
            String tag = da.getTagName();
            if (tag == null) continue;
            // Tags compare case-insensitively, so @P and @Param also match.
            tag = tag.toLowerCase();
            if (!tag.equals("p") && !tag.equals("param")) continue;
            String name = da.getValue();
            String desc = da.getDescription();
            if (name == null || name.isBlank() || desc == null) continue;
            // selfClass is null here, so "this object" never resolves for parameters.
            String t = inferTypeFromDocPhrase(desc, knownClassNames, /*selfClass=*/null);
            // A repeated @p for one name keeps the last inferable phrase.
            if (t != null) out.put(name, t);
        }
        return out;
    }

    static String inferFunctionReturnType(astClass cls, astFunctDef fn,
                                           Map<String, String> memberTypesForClass,
                                           Set<String> knownClassNames) {
        // DocBlock @r / @return has priority over body-return inference
        String fromDoc = returnTypeFromDoc(fn, cls.getName(), knownClassNames);
        // A doc type returns before the body is walked, even if returns disagree with it.
        if (fromDoc != null) return fromDoc;

        ReturnWalk walk = new ReturnWalk(cls, memberTypesForClass);
        AstVisitor.walk(fn.getInstructionList(), walk);
        return walk.unifiedType();
    }

    private static String returnTypeFromDoc(astFunctDef fn, String selfClass, Set<String> knownClassNames) {
        if (fn.getDocNode() == null) return null;
        for (docAnnotation da : fn.getDocNode().getDocAnnotations()) {
            String tag = da.getTagName();
            if (tag == null) continue;
            tag = tag.toLowerCase();
            if (!tag.equals("r") && !tag.equals("return")) continue;
            String combined = da.getCombinedValue();
            if (combined == null || combined.isBlank()) continue;
            String t = inferTypeFromDocPhrase(combined, knownClassNames, selfClass);
            // The first @r or @return that yields a type wins; later ones are ignored.
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Parse a DocBlock description phrase like "Is a &lt;userModel&gt; object."
     * or "is a&lt;userModel&gt; object" into a type name, or
     * {@code null} if no useful type can be inferred.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Strip trailing punctuation, split on whitespace.</li>
     *   <li>Skip a leading "is" and then a leading "a" / "an" / "the" token.</li>
     *   <li>If the next token is "this", {@code selfClass} is non-null and
     *       the following token is "object" → return {@code selfClass}.</li>
     *   <li>If the first content token is "new" → return the following word.</li>
     *   <li>If the first content token is a primitive name → return it.</li>
     *   <li>Match against {@code knownClassNames}.</li>
     * </ol>
     */
    static String inferTypeFromDocPhrase(String text, Set<String> knownClassNames, String selfClass) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        // Drop trailing period/comma/semicolon
        while (!s.isEmpty()) {
            char c = s.charAt(s.length() - 1);
            // Loops to strip several marks, e.g. "int.;" becomes "int".
            if (c == '.' || c == ',' || c == ';') s = s.substring(0, s.length() - 1).trim();
            else break;
        }
        // An article written against a bracketed name, as in "is a<userModel>", is split off.
        s = s.replaceAll("(?i)\\b(a|an|the)<", "$1 <");
        String[] words = s.split("\\s+");
        // split on a non-empty trimmed string always yields at least one word, so words[0] exists.
        if (words.length == 0) return null;

        int i = 0;
        // Skip leading "is"
        if (eqi(words[i], "is")) i++;
        // Skip leading "a" / "an" / "the" article
        if (i < words.length && (eqi(words[i], "a") || eqi(words[i], "an") || eqi(words[i], "the"))) i++;

        if (selfClass != null && i < words.length && eqi(words[i], "this")
                && i + 1 < words.length && eqiStripped(words[i + 1], "object")) {
            return selfClass;
        }
        if (i >= words.length) return null;

        String first = words[i];
        // Bare "new Foo" form
        if (eqi(first, "new") && i + 1 < words.length) {
            String candidate = stripPunct(words[i + 1]);
            if (knownClassNames != null && knownClassNames.contains(candidate)) return candidate;
            // After new, an unknown name is still returned as long as it is not blank;
            // knownClassNames is not required.
            return candidate.isBlank() ? null : candidate;
        }
        String firstLc = first.toLowerCase();
        // Primitive names match case-insensitively and are returned lowercase, e.g. "String" gives
        // "string".
        if (PRIMITIVES.contains(firstLc)) return firstLc;

        // <name> object → that class. Strip surrounding punctuation like <userModel> first.
        String candidate = stripPunct(first);
        if (!candidate.isBlank() && knownClassNames != null && knownClassNames.contains(candidate)) {
            return candidate;
        }
        return null;
    }

    private static boolean eqi(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    private static boolean eqiStripped(String word, String expected) {
        if (word == null) return false;
        String stripped = stripPunct(word);
        return stripped.equalsIgnoreCase(expected);
    }

    private static String stripPunct(String w) {
        if (w == null) return "";
        // Strips punctuation from both ends only; inner characters such as dots stay.
        return w.replaceAll("^[\\p{Punct}]+|[\\p{Punct}]+$", "");
    }

    // -----------------------------------------------------------------------
    // Return-statement scan
    // -----------------------------------------------------------------------

    /**
     * Walks a function body and collects every {@code return [expr]} statement,
     * classifying each return value. A function is unified to a single type only
     * when every return value classifies to the same string AND none are
     * unknown/void.
     */
    private static final class ReturnWalk implements Consumer<astNode> {
        private final astClass cls;
        private final Map<String, String> memberTypes;
        private boolean ambiguous = false;
        private boolean sawReturn = false;
        private String unified = null;

        ReturnWalk(astClass cls, Map<String, String> memberTypes) {
            this.cls = cls;
            this.memberTypes = memberTypes;
        }

        @Override public void accept(astNode node) {
            // Once ambiguous, later returns are ignored since the result is already null.
            if (ambiguous) return;
            if (!(node instanceof astReturn)) return;
            sawReturn = true;
            astNode value = AstReflect.getReturnValue((astReturn) node);
            String t = classifyReturnValue(value);
            if (t == null) {
                // Any unclassifiable return, including bare return, makes the whole function
                // untyped.
                ambiguous = true;
                return;
            }
            if (unified == null) {
                unified = t;
            } else if (!unified.equals(t)) {
                // Two differing types, e.g. int and string, make the function untyped.
                ambiguous = true;
            }
        }

        private String classifyReturnValue(astNode value) {
            if (value == null) return null;       // bare `return;`
            if (value instanceof astNewInst) {
                String n = ((astNewInst) value).getName();
                return (n == null || n.isBlank()) ? null : n;
            }
            if ((value instanceof astObj || value instanceof astVar)
                    && "this".equals(value.getName())
                    && value.getChild() == null) {
                // bare `this` — return the class itself
                return cls.getName();
            }
            // this.x → member type lookup
            if ((value instanceof astObj || value instanceof astVar)
                    && "this".equals(value.getName())
                    && value.getChild() != null
                    && value.getChild().getChild() == null) {
                String member = value.getChild().getName();
                // A member without an inferred type gives null, which marks the function
                // ambiguous.
                return memberTypes.get(member);
            }
            // Direct literal values are classified; anything else is unknown.
            return inferLiteralOrNewType(value);
        }

        String unifiedType() {
            // A body with no return statement yields no type rather than a void type.
            if (ambiguous || !sawReturn) return null;
            return unified;
        }
    }
}
