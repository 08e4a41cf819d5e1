/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A condition and the block it guards (if / else if).
 */
public class astConditionBlock extends astNode {
    private final astNode expression;
    private final astStatementList instructionList;

    public astConditionBlock(astNode expression, astStatementList instructionList) {
        super(astNodeType.CONDITIONBLOCK);
        this.expression = expression;
        this.instructionList = instructionList;
    }

    public astNode getExpression() {
        return this.expression;
    }

    public astStatementList getInstructionList() {
        return this.instructionList;
    }
}
