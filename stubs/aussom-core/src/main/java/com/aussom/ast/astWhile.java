/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * while (expr) { ... }
 */
public class astWhile extends astNode {
    private final astNode expr;
    private final astStatementList instructions;

    public astWhile(astNode expr, astStatementList instructions) {
        super(astNodeType.WHILE);
        this.expr = expr;
        this.instructions = instructions;
    }

    public astNode getExpr() {
        return this.expr;
    }

    public astStatementList getInstructions() {
        return this.instructions;
    }
}
