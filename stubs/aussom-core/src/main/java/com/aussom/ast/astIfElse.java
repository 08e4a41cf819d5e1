/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * if (...) { } else if (...) { } else { }
 */
public class astIfElse extends astNode {
    private final astConditionBlock ifCondition;
    private final List<astConditionBlock> ifElseConditions = new ArrayList<>();
    private astStatementList elseInstructionList = null;

    public astIfElse(astConditionBlock ifCondition) {
        super(astNodeType.IFELSE);
        this.ifCondition = ifCondition;
    }

    public astConditionBlock getIfCondition() {
        return this.ifCondition;
    }

    /** The else-if blocks in order. */
    public List<astConditionBlock> getIfElseConditions() {
        return this.ifElseConditions;
    }

    /** The else block, or null. */
    public astStatementList getElseInstructionList() {
        return this.elseInstructionList;
    }

    public void setElseInstructionList(astStatementList elseInstructionList) {
        this.elseInstructionList = elseInstructionList;
    }
}
