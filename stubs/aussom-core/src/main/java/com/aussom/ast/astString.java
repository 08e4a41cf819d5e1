/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A string literal.
 */
public class astString extends astNode {
    private final String value;

    public astString(String value) {
        super(astNodeType.STRING);
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /** The literal text without quotes. */
    public String getValueString() {
        return this.value;
    }
}
