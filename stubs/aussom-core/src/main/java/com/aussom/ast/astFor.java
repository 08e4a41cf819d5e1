/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * for (init; cond; step) { ... } or, when getVarName() is set, for (name : collection) { ... }.
 * Any part may be null.
 */
public class astFor extends astNode {
    private final astNode init;
    private final astNode cond;
    private final astNode step;
    private final String varName;
    private final astStatementList body;

    public astFor(astNode init, astNode cond, astNode step, String varName, astStatementList body) {
        super(astNodeType.FOR);
        this.init = init;
        this.cond = cond;
        this.step = step;
        this.varName = varName;
        this.body = body;
    }

    public astNode getInit() {
        return this.init;
    }

    /** The condition, or the collection of a for-each. */
    public astNode getCond() {
        return this.cond;
    }

    public astNode getStep() {
        return this.step;
    }

    public String getVarName() {
        return this.varName;
    }

    public astStatementList getBody() {
        return this.body;
    }
}
