/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * A function definition. Its parameters are astVar nodes (a default value, when given, is the
 * parameter's child) and an ETCETERA node for a trailing {@code ...}.
 */
public class astFunctDef extends astNode {
    private final astFunctDefArgsList argList;
    private astStatementList instructionList;
    private boolean extern = false;

    public astFunctDef(String name, astFunctDefArgsList argList, astStatementList instructionList) {
        super(astNodeType.FUNCTDEF);
        setName(name);
        this.argList = argList;
        this.instructionList = instructionList;
    }

    public astFunctDefArgsList getArgList() {
        return this.argList;
    }

    public astStatementList getInstructionList() {
        return this.instructionList;
    }

    /** True for {@code extern name(params);}, bound to a Java method of the extern object. */
    public boolean isExtern() {
        return this.extern;
    }

    public void setExtern(boolean extern) {
        this.extern = extern;
    }

    /** Parameters that have no default. */
    public int getMinArity() {
        int n = 0;
        for (astNode a : this.argList.getArgs()) {
            if (a.getType() != astNodeType.ETCETERA && ((astVar) a).getDefault() == null) n++;
        }
        return n;
    }

    /** Number of named parameters, or Integer.MAX_VALUE when variadic. */
    public int getMaxArity() {
        if (isVariadic()) return Integer.MAX_VALUE;
        return this.argList.getArgs().size();
    }

    public boolean isVariadic() {
        for (astNode a : this.argList.getArgs()) {
            if (a.getType() == astNodeType.ETCETERA) return true;
        }
        return false;
    }
}
