/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a function definition, or arguments of a call.
 */
public class astFunctDefArgsList extends astNode {
    private final List<astNode> args = new ArrayList<>();

    public astFunctDefArgsList() {
        super(astNodeType.ARGLIST);
    }

    public List<astNode> getArgs() {
        return this.args;
    }
}
