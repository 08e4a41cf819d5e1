package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Type resolver for dot-chain navigation. Walks a chain like
 * {@code a.b.c.d.e.f} left-to-right. The head is resolved from the
 * per-request {@link Context} (locals, parameters, {@code this}) or as a
 * class name; each following step is looked up in the type info of the
 * documents held by the {@link WorkspaceIndex}, falling back to the
 * class's extended classes. The resolver itself is stateless.
 *
 * The resolver never throws on a missing lookup — it returns
 * {@link java.util.Optional#empty()} so features like goto-def can
 * gracefully fall back to plain symbol resolution.
 */
public final class TypeResolver {

    /**
     * Only read from, never changed, so one resolver can serve concurrent requests.
     */
    private final WorkspaceIndex index;

    public TypeResolver(WorkspaceIndex index) {
        this.index = index;
    }

    /**
     * Per-request ambient state carried through the chain walk.
     */
    public static final class Context {
        /** The class enclosing the cursor (the chain's receiver class). */
        public final astClass enclosingClass;
        /** Locals declared earlier in the current function body — name → type. */
        public final Map<String, String> localTypes;
        /** Function parameters — name → type (declared, if known). */
        public final Map<String, String> paramTypes;
        /**
         * For locals bound to a {@code [...]} literal whose elements had mappings,
         * the map from local name to its string-literal keys.
         */
        public final Map<String, List<String>> localMapKeys;

        public Context(astClass enclosingClass,
                       Map<String, String> localTypes,
                       Map<String, String> paramTypes) {
            this(enclosingClass, localTypes, paramTypes, Map.of());
        }

        public Context(astClass enclosingClass,
                       Map<String, String> localTypes,
                       Map<String, String> paramTypes,
                       Map<String, List<String>> localMapKeys) {
            this.enclosingClass = enclosingClass;
            // Null maps are replaced with empty ones so lookups never need a null check.
            this.localTypes = localTypes != null ? localTypes : Map.of();
            this.paramTypes = paramTypes != null ? paramTypes : Map.of();
            this.localMapKeys = localMapKeys != null ? localMapKeys : Map.of();
        }
    }

    /**
     * Resolve the type bound to the head of a chain (e.g. {@code this},
     * {@code a}, a function parameter, a type name).
     *
     * Order of resolution:
     *   1. {@code this} → enclosing class name from context
     *   2. Local variable in context → its declared type
     *   3. Function parameter in context → its declared type (if known)
     *   4. Class name in the workspace symbol tables
     *   5. Empty — caller decides the fallback
     */
    public Optional<String> resolveHead(String name, Context ctx) {
        if (name == null || name.isBlank()) return Optional.empty();

        if ("this".equals(name)) {
            if (ctx != null && ctx.enclosingClass != null) {
                return Optional.of(ctx.enclosingClass.getName());
            }
            return Optional.empty();
        }

        // Locals are checked before parameters, so a local that shadows a parameter of the same
        // name wins.
        if (ctx != null) {
            String local = ctx.localTypes.get(name);
            if (local != null) return Optional.of(local);
            String param = ctx.paramTypes.get(name);
            if (param != null) return Optional.of(param);
        }

        // Symbol-table lookup by class name.
        if (findClass(name).isPresent()) {
            return Optional.of(name);
        }

        return Optional.empty();
    }

    /**
     * Given a parent type, find the type of a member name. Works
     * for both property ({@code x.field}) and function ({@code x.method}
     * — passing isCall=true looks at the function's return type).
     */
    public Optional<String> stepChain(String currentType, String segmentName, boolean isCall) {
        // A null type or segment ends the walk here, so a failed earlier step never reaches the
        // table lookups.
        if (currentType == null || segmentName == null) return Optional.empty();

        // The type info of every indexed document is searched, and the first document that answers
        // wins, so a member declared in several documents resolves to whichever one iteration
        // reaches first.
        Optional<String> fromTable = isCall
                ? lookupFunctionReturnType(currentType, segmentName)
                : lookupMemberType(currentType, segmentName);
        if (fromTable.isPresent()) return fromTable;

        // Inheritance fallback: walk extendedClasses.
        Optional<astClass> cls = findClass(currentType);
        if (cls.isPresent()) {
            // Only the directly extended classes are tried, in declaration order; a member
            // inherited from a grandparent class is not found by this loop.
            for (String parent : cls.get().getExtendedClasses()) {
                Optional<String> m = isCall
                        ? lookupFunctionReturnType(parent, segmentName)
                        : lookupMemberType(parent, segmentName);
                if (m.isPresent()) return m;
            }
        }

        return Optional.empty();
    }

    /**
     * Resolve the type produced by walking an entire chain.
     *
     * The i'th segment is treated as a call iff its isCallFlags entry is true.
     * Each step produces the type used by the next step's lookup.
     */
    public Optional<String> resolveChain(List<String> segments,
                                         List<Boolean> isCallFlags,
                                         Context ctx) {
        if (segments == null || segments.isEmpty()) return Optional.empty();

        Optional<String> head = resolveHead(segments.get(0), ctx);
        if (head.isEmpty()) return Optional.empty();

        String current = head.get();
        // Index 0 is the head, so the walk starts at 1; a single-segment chain returns the head
        // type unchanged.
        for (int i = 1; i < segments.size(); i++) {
            // A missing or short flags list treats the extra segments as property access, so a
            // null list resolves the whole chain as fields.
            boolean call = isCallFlags != null && i < isCallFlags.size() && isCallFlags.get(i);
            Optional<String> next = stepChain(current, segments.get(i), call);
            // One unresolved segment fails the whole chain rather than returning the last type
            // that did resolve.
            if (next.isEmpty()) return Optional.empty();
            current = next.get();
        }
        return Optional.of(current);
    }

    /**
     * Locate a class declaration by name anywhere in the workspace.
     */
    public Optional<astClass> findClass(String name) {
        if (name == null) return Optional.empty();
        // The first symbol table to declare the name wins; iteration order over the index is not
        // fixed.
        for (SymbolTable st : index.getAllSymbolTables()) {
            Optional<astClass> c = st.findClass(name);
            if (c.isPresent()) return c;
        }
        return Optional.empty();
    }

    private Optional<String> lookupMemberType(String className, String memberName) {
        for (AussomDocument doc : index.getAllDocuments()) {
            Optional<String> t = doc.getTypeInfo().memberType(className, memberName);
            if (t.isPresent()) return t;
        }
        return Optional.empty();
    }

    private Optional<String> lookupFunctionReturnType(String className, String functionName) {
        for (AussomDocument doc : index.getAllDocuments()) {
            Optional<String> t = doc.getTypeInfo().functionReturnType(className, functionName);
            if (t.isPresent()) return t;
        }
        return Optional.empty();
    }

    /**
     * Look up the declared type of a parameter on (className, functionName, paramName).
     * Empty when no documented parameter type exists.
     */
    public Optional<String> lookupParameterType(String className, String functionName, String paramName) {
        for (AussomDocument doc : index.getAllDocuments()) {
            Optional<String> t = doc.getTypeInfo().parameterType(className, functionName, paramName);
            if (t.isPresent()) return t;
        }
        return Optional.empty();
    }
}
