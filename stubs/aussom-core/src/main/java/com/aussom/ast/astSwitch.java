/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * switch (expr) { case v: ... default: ... }. Execution starts at the first matching case (or
 * default) and falls through until break.
 */
public class astSwitch extends astNode {
    private final astNode expr;
    /** Case values; null marks default. Same size as bodies. */
    private final List<astNode> caseValues = new ArrayList<>();
    private final List<astStatementList> bodies = new ArrayList<>();

    public astSwitch(astNode expr) {
        super(astNodeType.SWITCH);
        this.expr = expr;
    }

    public astNode getExpr() {
        return this.expr;
    }

    public List<astNode> getCaseValues() {
        return this.caseValues;
    }

    public List<astStatementList> getBodies() {
        return this.bodies;
    }
}
