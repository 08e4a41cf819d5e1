/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * An operation: unary operators use only the left operand; TERNARY is left ? right : other.
 */
public class astExpression extends astNode {
    private final expType eType;
    private final astNode left;
    private final astNode right;
    private astNode other = null;

    public astExpression(expType eType, astNode left, astNode right) {
        super(astNodeType.EXPRESSION);
        this.eType = eType;
        this.left = left;
        this.right = right;
    }

    public expType geteType() {
        return this.eType;
    }

    public astNode getLeft() {
        return this.left;
    }

    public astNode getRight() {
        return this.right;
    }

    /** The else branch of a TERNARY. */
    public astNode getOther() {
        return this.other;
    }

    public void setOther(astNode other) {
        this.other = other;
    }
}
