/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * break;
 */
public class astBreak extends astNode {
    public astBreak() {
        super(astNodeType.BREAK);
    }
}
