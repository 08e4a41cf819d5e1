/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * {@code new Name(args)}; getName() is the class name.
 */
public class astNewInst extends astNode {
    private final astFunctDefArgsList args;

    public astNewInst(String className, astFunctDefArgsList args) {
        super(astNodeType.NEWINST);
        setName(className);
        this.args = args;
    }

    public astFunctDefArgsList getArgs() {
        return this.args;
    }
}
