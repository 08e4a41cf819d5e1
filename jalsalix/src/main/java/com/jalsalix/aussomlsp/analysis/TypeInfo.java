/*
 * Holds three lookup tables keyed by class name: member types, function return types, and
 * parameter types per function, each ending in a type-name string. The constructor rebuilds every
 * level into insertion-ordered copies wrapped read-only, so later edits to the caller's maps do
 * not show through. Lookups return an empty Optional as soon as any level is missing, and the
 * per-class getters fall back to an empty map.
 */
package com.jalsalix.aussomlsp.analysis;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Inferred type information for a set of classes.
 *
 * <p>All strings are class names or the literal primitive names {@code "string"},
 * {@code "int"}, {@code "double"}, {@code "bool"}, {@code "list"}, {@code "map"},
 * {@code "object"}, {@code "callback"}.
 */
public final class TypeInfo {

    /** Empty singleton; returned by {@link TypeInfoCollector#collect} on blank input. */
    public static final TypeInfo EMPTY = new TypeInfo(Map.of(), Map.of(), Map.of());

    /** className → memberName → typeName */
    private final Map<String, Map<String, String>> memberTypes;
    /** className → functionName → returnTypeName (only when a unique return type is inferred) */
    private final Map<String, Map<String, String>> functionReturnTypes;
    /** className → functionName → paramName → typeName */
    private final Map<String, Map<String, Map<String, String>>> parameterTypes;

    /**
     * Every inner map must be non-null, because copying a null map into a LinkedHashMap throws
     * NullPointerException.
     */
    TypeInfo(Map<String, Map<String, String>> memberTypes,
             Map<String, Map<String, String>> functionReturnTypes,
             Map<String, Map<String, Map<String, String>>> parameterTypes) {
        this.memberTypes = unmodifiableNested(memberTypes);
        this.functionReturnTypes = unmodifiableNested(functionReturnTypes);
        this.parameterTypes = unmodifiableTriple(parameterTypes);
    }

    /**
     * Two levels are checked: an unknown class and a known class without that member both give an
     * empty Optional.
     */
    public Optional<String> memberType(String className, String memberName) {
        var m = memberTypes.get(className);
        if (m == null) return Optional.empty();
        return Optional.ofNullable(m.get(memberName));
    }

    public Optional<String> functionReturnType(String className, String functionName) {
        var m = functionReturnTypes.get(className);
        if (m == null) return Optional.empty();
        return Optional.ofNullable(m.get(functionName));
    }

    /**
     * Three levels are walked in turn, so a class with types for function f but not parameter p
     * still gives an empty Optional.
     */
    public Optional<String> parameterType(String className, String functionName, String paramName) {
        var byFn = parameterTypes.get(className);
        if (byFn == null) return Optional.empty();
        var byParam = byFn.get(functionName);
        if (byParam == null) return Optional.empty();
        return Optional.ofNullable(byParam.get(paramName));
    }

    /**
     * The set unions the keys in member, return, then parameter order; a class found in several
     * maps keeps its first position. Each call returns a new mutable set.
     */
    public Set<String> getClasses() {
        Set<String> all = new LinkedHashSet<>();
        all.addAll(memberTypes.keySet());
        all.addAll(functionReturnTypes.keySet());
        all.addAll(parameterTypes.keySet());
        return all;
    }

    /**
     * The returned map is read-only either way: the stored copy is wrapped, and the fallback
     * Map.of() is immutable.
     */
    public Map<String, String> getMemberTypes(String className) {
        return memberTypes.getOrDefault(className, Map.of());
    }

    public Map<String, String> getFunctionReturnTypes(String className) {
        return functionReturnTypes.getOrDefault(className, Map.of());
    }

    public Map<String, Map<String, String>> getParameterTypes(String className) {
        return parameterTypes.getOrDefault(className, Map.of());
    }

    /**
     * Each inner map is copied into a new LinkedHashMap so its iteration order is kept before
     * wrapping.
     */
    private static Map<String, Map<String, String>> unmodifiableNested(Map<String, Map<String, String>> in) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (var e : in.entrySet()) {
            out.put(e.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Reusing unmodifiableNested per class makes all three levels read-only, not just the outer
     * map.
     */
    private static Map<String, Map<String, Map<String, String>>> unmodifiableTriple(
            Map<String, Map<String, Map<String, String>>> in) {
        Map<String, Map<String, Map<String, String>>> out = new LinkedHashMap<>();
        for (var e : in.entrySet()) {
            out.put(e.getKey(), unmodifiableNested(e.getValue()));
        }
        return Collections.unmodifiableMap(out);
    }
}
