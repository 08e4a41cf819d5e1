/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A double literal.
 */
public class astDouble extends astNode {
    private final double value;

    public astDouble(double value) {
        super(astNodeType.DOUBLE);
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }
}
