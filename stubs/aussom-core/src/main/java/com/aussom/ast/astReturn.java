/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * return [value];
 */
public class astReturn extends astNode {
    /** The returned expression, or null. Read by reflection in the language server. */
    private final astNode value;

    public astReturn(astNode value) {
        super(astNodeType.RETURN);
        this.value = value;
    }

    public astNode getValue() {
        return this.value;
    }
}
