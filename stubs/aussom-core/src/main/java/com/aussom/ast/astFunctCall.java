/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A call {@code name(args)}: a function of the current object as chain head, a method of the
 * value before it as chain link.
 */
public class astFunctCall extends astNode {
    private final astFunctDefArgsList args;

    public astFunctCall(String name, astFunctDefArgsList args) {
        super(astNodeType.FUNCTCALL);
        setName(name);
        this.args = args;
    }

    public astFunctDefArgsList getArgs() {
        return this.args;
    }
}
