/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A int literal.
 */
public class astInt extends astNode {
    private final long value;

    public astInt(long value) {
        super(astNodeType.INT);
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }
}
