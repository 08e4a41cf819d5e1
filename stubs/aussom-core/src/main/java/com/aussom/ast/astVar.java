/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * An identifier use, as a chain head (a local, member, or class name) or a chain link (a member
 * of the value before it), optionally indexed: {@code name[key]}. As a parameter it may carry a
 * default value.
 */
public class astVar extends astNode {
    private astNode associative = null;
    private astNode defaultValue = null;

    public astVar(String name) {
        super(astNodeType.VAR);
        setName(name);
    }

    /** The key of {@code name[key]}, or null. */
    public astNode getAssociative() {
        return this.associative;
    }

    public void setAssociative(astNode associative) {
        this.associative = associative;
    }

    /** Default value of a parameter, or null. */
    public astNode getDefault() {
        return this.defaultValue;
    }

    public void setDefault(astNode defaultValue) {
        this.defaultValue = defaultValue;
    }
}
