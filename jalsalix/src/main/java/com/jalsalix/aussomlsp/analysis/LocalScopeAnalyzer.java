package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astExpression;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astMap;
import com.aussom.ast.astNode;
import com.aussom.ast.astObj;
import com.aussom.ast.astString;
import com.aussom.ast.astVar;
import com.aussom.ast.expType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the locals visible at a cursor position within a
 * function definition: every parameter plus every assignment whose
 * target is a plain identifier (no member access, no index) and
 * whose introducing line is at or before the cursor.
 *
 * <p>A name is in scope if any assignment in the function body
 * introduces it before the cursor — block scope and branch ordering
 * are not tracked.</p>
 */
public final class LocalScopeAnalyzer {

    /** A single in-scope local visible to a cursor. */
    public static final class Local {
        public final String name;
        /** 0 for parameters; assignment line for {@code Kind.LOCAL}. */
        public final int introducedLine;
        public final Kind kind;
        /**
         * Best-effort inferred type from the initializer via
         * {@link TypeInfoCollector#inferLiteralOrNewType}, or
         * {@code null} when it can't be classified. Always
         * {@code null} for parameters.
         */
        public final String inferredType;
        /**
         * Literal map keys, in declaration order, when the
         * initializer is an {@code astMap}; empty otherwise. Never
         * null.
         */
        public final List<String> mapKeys;

        public Local(String name, int introducedLine, Kind kind) {
            this(name, introducedLine, kind, null, Collections.emptyList());
        }

        public Local(String name, int introducedLine, Kind kind, String inferredType) {
            this(name, introducedLine, kind, inferredType, Collections.emptyList());
        }

        public Local(String name, int introducedLine, Kind kind, String inferredType, List<String> mapKeys) {
            this.name = name;
            this.introducedLine = introducedLine;
            this.kind = kind;
            this.inferredType = inferredType;
            this.mapKeys = mapKeys == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(mapKeys));
        }

        public enum Kind {
            PARAMETER,
            LOCAL
        }
    }

    private LocalScopeAnalyzer() { }

    /**
     * Walks {@code fn}'s body for plain-identifier assignments
     * introduced at or before {@code cursorLine} 0-based. Parameters
     * are always included regardless of cursor position.
     *
     * <p>When the same name is assigned multiple times, the first
     * registration is kept.</p>
     *
     * @param cursorLine 0-based LSP line. Internally converted to
     *     the parser's 1-based convention for the {@code line <= N}
     *     filter.
     */
    public static List<Local> collectLocals(astFunctDef fn, int cursorLine) {
        if (fn == null) {
            return List.of();
        }
        Map<String, Local> byName = new LinkedHashMap<>();

        // Parameters — always visible in the function's body.
        astFunctDefArgsList argList = fn.getArgList();
        if (argList != null) {
            for (astNode arg : argList.getArgs()) {
                if (arg == null) continue;
                String name = arg.getName();
                if (name == null || name.isBlank()) continue;
                // "this" is never offered as a local.
                if ("this".equals(name)) continue;
                byName.putIfAbsent(name, new Local(name, 0, Local.Kind.PARAMETER));
            }
        }

        // Body assignments: expressions with eType ASSIGNMENT or SET
        // whose left-hand side is a plain identifier.
        int parserCursor = cursorLine + 1;
        // Every node in the body is visited, including nested blocks, so a name assigned inside an
        // if branch counts as in scope after it.
        AstVisitor.walk(fn.getInstructionList(), node -> {
            if (!(node instanceof astExpression expr)) return;
            expType t = expr.geteType();
            if (t != expType.ASSIGNMENT && t != expType.SET) {
                return;
            }
            astNode lhs = expr.getLeft();
            String targetName = plainIdentifierName(lhs);
            if (targetName == null) return;
            int introduced = expr.getLineNum();
            // Nodes without a line number are skipped, as their position against the cursor is
            // unknown.
            if (introduced <= 0) return;
            if (introduced > parserCursor) return;

            // The right-hand side is used to infer the variable's
            // type and, for map literals, its literal key names.
            astNode rhs = expr.getRight();
            String inferred = TypeInfoCollector.inferLiteralOrNewType(rhs);
            List<String> mapKeys = extractMapKeys(rhs);
            // A later assignment never replaces the first entry's line, kind or type, only its map
            // keys.
            Local existing = byName.get(targetName);
            if (existing == null) {
                byName.put(targetName, new Local(targetName, introduced, Local.Kind.LOCAL, inferred, mapKeys));
            } else if (!mapKeys.isEmpty() && "map".equals(existing.inferredType)) {
                // An existing map-typed entry takes over the map
                // keys of this later map-literal assignment.
                byName.put(targetName, new Local(existing.name, existing.introducedLine,
                    existing.kind, existing.inferredType, mapKeys));
            }
        });

        // A copy, so callers may change it without touching the map.
        return new ArrayList<>(byName.values());
    }

    /**
     * Pull the literal key names out of an {@code astMap} initializer.
     * Returns an empty list for any non-map RHS.
     *
     * <p>String keys come back as their un-quoted value
     * ({@code "mode"} → {@code mode}); identifier keys come back
     * verbatim. Other keys are skipped.</p>
     */
    private static List<String> extractMapKeys(astNode rhs) {
        if (!(rhs instanceof astMap)) return Collections.emptyList();
        Map<astNode, astNode> items = ((astMap) rhs).getItems();
        if (items == null || items.isEmpty()) return Collections.emptyList();
        List<String> keys = new ArrayList<>(items.size());
        // Key order follows the astMap's own map iteration.
        for (astNode keyNode : items.keySet()) {
            String k = literalKeyName(keyNode);
            if (k != null && !k.isBlank()) {
                keys.add(k);
            }
        }
        return keys;
    }

    /**
     * De-quoted literal name for a map-key node. Returns
     * {@code null} for any other kind of key so the caller
     * silently drops it.
     */
    private static String literalKeyName(astNode node) {
        if (node == null) return null;
        if (node instanceof astString) {
            return ((astString) node).getValueString();
        }
        if (node instanceof astVar) {
            return node.getName();
        }
        if (node instanceof astObj) {
            return node.getName();
        }
        return null;
    }

    /**
     * Return the bare identifier name for a plain assignment
     * target, or {@code null} when {@code node} is anything but a
     * single un-chained, un-indexed {@code astObj} / {@code astVar}
     * other than {@code this}.
     */
    private static String plainIdentifierName(astNode node) {
        if (node == null) return null;

        // Refuse anything with a chain pending, which would
        // otherwise pollute the local set with the chain head.
        if (node.getChild() != null) {
            return null;
        }

        // Refuse indexed astObj and associative astVar targets.
        if (node instanceof astObj obj) {
            if (obj.getIndex() != null) return null;
        } else if (node instanceof astVar v) {
            if (v.getAssociative() != null) return null;
        } else {
            return null;
        }

        String name = node.getName();
        if (name == null || name.isBlank()) return null;
        if ("this".equals(name)) return null;
        return name;
    }
}
