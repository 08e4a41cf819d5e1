/*
 * Builds display strings for Aussom function parameters and signatures from parsed function
 * definitions. paramLabel renders one parameter, and parenSignature and fullSignature join those
 * labels. compactSignature lists only the types, writing var where none is known. All type lookups
 * go through typeLabelForArg, which tries the primitive type via cTypeToString first and falls
 * back to the node's own kind; no state is kept between calls.
 */
package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.aussom.types.cType;

import java.util.List;

/**
 * Shared signature / parameter-label helpers.
 */
public final class FunctionFormatter {

    private FunctionFormatter() {}

    /** Label for one declared parameter: typed → {@code "int x"}, untyped → {@code "x"}. */
    public static String paramLabel(astNode arg) {
        if (arg == null) return "";
        // A variadic marker renders as "..." whatever its name.
        if (arg.getType() == astNodeType.ETCETERA) return "...";
        String t = typeLabelForArg(arg);
        String name = arg.getName() == null ? "" : arg.getName();
        // Whichever part is missing is dropped, so no stray space appears: a type int with an
        // empty name gives just "int".
        if (t.isEmpty()) return name;
        if (name.isEmpty()) return t;
        return t + " " + name;
    }

    /** Parenthesised parameter list: {@code (int x, y)} */
    public static String parenSignature(astFunctDef fdef) {
        StringBuilder sb = new StringBuilder("(");
        astFunctDefArgsList argList = fdef.getArgList();
        if (argList != null) {
            List<astNode> args = argList.getArgs();
            for (int i = 0; i < args.size(); i++) {
                // The separator goes before every argument but the first, so arguments x and y
                // give "(x, y)"; a definition with no argument list gives "()".
                if (i > 0) sb.append(", ");
                sb.append(paramLabel(args.get(i)));
            }
        }
        return sb.append(')').toString();
    }

    /** Compact type list, untyped parameters shown as {@code var}: {@code (int, var, ...)} */
    public static String compactSignature(astFunctDef fdef) {
        StringBuilder sb = new StringBuilder("(");
        astFunctDefArgsList argList = fdef.getArgList();
        if (argList != null) {
            List<astNode> args = argList.getArgs();
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) sb.append(", ");
                astNode arg = args.get(i);
                if (arg.getType() == astNodeType.ETCETERA) {
                    sb.append("...");
                } else {
                    String t = typeLabelForArg(arg);
                    // Untyped parameters show as var, so a definition (int x, y) gives "(int,
                    // var)".
                    sb.append(t.isEmpty() ? "var" : t);
                }
            }
        }
        return sb.append(')').toString();
    }

    /** Full signature string: {@code name(int x, y)} */
    public static String fullSignature(astFunctDef fdef) {
        return fdef.getName() + parenSignature(fdef);
    }

    /** Maps a primitive cType to its Aussom keyword string. */
    public static String cTypeToString(cType type) {
        if (type == null) return "";
        return switch (type) {
            case cBool     -> "bool";
            case cInt      -> "int";
            case cDouble   -> "double";
            case cString   -> "string";
            case cList     -> "list";
            case cMap      -> "map";
            case cObject   -> "object";
            case cCallback -> "callback";
            // Any other cType yields an empty string, which callers treat as "no known type".
            default        -> "";
        };
    }

    private static String typeLabelForArg(astNode arg) {
        if (arg == null) return "";
        String fromPrim = cTypeToString(arg.getPrimType());
        // The primitive type wins when it maps to a keyword; otherwise the node kind decides, so
        // an INT node with no primitive type still gives "int".
        if (!fromPrim.isEmpty()) return fromPrim;
        return switch (arg.getType()) {
            case BOOL   -> "bool";
            case INT    -> "int";
            case DOUBLE -> "double";
            case STRING -> "string";
            case LIST   -> "list";
            case MAP    -> "map";
            case OBJ    -> "object";
            default     -> "";
        };
    }
}
