/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * throw value;
 */
public class astThrow extends astNode {
    private final astNode value;

    public astThrow(astNode value) {
        super(astNodeType.THROW);
        this.value = value;
    }

    public astNode getValue() {
        return this.value;
    }
}
