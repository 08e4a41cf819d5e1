/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A bool literal.
 */
public class astBool extends astNode {
    private final boolean value;

    public astBool(boolean value) {
        super(astNodeType.BOOL);
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }
}
