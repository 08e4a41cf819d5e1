/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * {@code this} (named "this"), or a further index applied to the value before it in a chain
 * ({@code a[1][2]}, {@code f()[0]}).
 */
public class astObj extends astNode {
    private final astNode index;

    public astObj(String name, astNode index) {
        super(astNodeType.OBJ);
        setName(name);
        this.index = index;
    }

    /** The index expression, or null. */
    public astNode getIndex() {
        return this.index;
    }
}
