/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of statements, in order.
 */
public class astStatementList extends astNode {
    private final List<astNode> statements = new ArrayList<>();

    public astStatementList() {
        super(astNodeType.STATEMENTLIST);
    }

    public List<astNode> getStatements() {
        return this.statements;
    }
}
