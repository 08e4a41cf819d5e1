/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * The null literal.
 */
public class astNull extends astNode {
    public astNull() {
        super(astNodeType.NULL);
    }
}
