package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;
import com.aussom.ast.astNode;
import com.aussom.ast.astString;

import java.util.Map;

/**
 * Static helpers that examine Aussom AST classes for language-specific idioms
 * the parser doesn't otherwise distinguish.
 */
public final class AussomAst {

    private AussomAst() {}

    /**
     * True if {@code cls} is an enum-like class in the Aussom idiom:
     * <pre>static class Color {
     *   Red = "Red";
     * }</pre>
     * Conditions:
     * <ul>
     *   <li>declared {@code static}
     *   <li>declares no functions
     *   <li>has at least one member
     *   <li>every member has a string value equal to its own name
     * </ul>
     * Any deviation (a function, a non-string member, a member whose value
     * doesn't match its name) downgrades the verdict because the class is
     * then doing more than just naming constants.
     */
    public static boolean isEnumLike(astClass cls) {
        if (cls == null) return false;
        // Non-static classes never count, even when every member matches its name.
        if (!cls.getStatic()) return false;
        if (!cls.getAllFunctions().isEmpty()) return false;
        if (cls.getMembers().isEmpty()) return false;

        for (Map.Entry<String, astNode> entry : cls.getMembers().entrySet()) {
            astNode m = entry.getValue();
            // A member with no value or a non-string value ends the check at once.
            if (!(m instanceof astString)) return false;
            String key = entry.getKey();
            String value = ((astString) m).getValueString();
            // Comparison is case-sensitive: Red = "red" is not enum-like.
            if (!key.equals(value)) return false;
        }
        return true;
    }
}
