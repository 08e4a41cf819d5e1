/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * Operator of an astExpression. ASSIGNMENT is {@code =}, SET is {@code :=}; compound assignments
 * such as {@code +=} are parsed as an ASSIGNMENT of the operation, whose left operand is null (the
 * target's value). GROUP wraps a member
 * initializer so that the node can carry the member's name.
 */
public enum expType {
    ASSIGNMENT, SET, ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULUS, EQ, NEQ, LT, GT, LTEQ, GTEQ,
    AND, OR, NOT, NEGATE, BITAND, BITOR, BITXOR, BITNOT, INSTANCEOF, TERNARY, GROUP
}
