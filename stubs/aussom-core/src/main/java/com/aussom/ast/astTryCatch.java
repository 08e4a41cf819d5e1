/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * try { ... } catch (name) { ... }
 */
public class astTryCatch extends astNode {
    private final astStatementList tryInstList;
    private final String catchVarName;
    private final astStatementList catchInstList;

    public astTryCatch(astStatementList tryInstList, String catchVarName, astStatementList catchInstList) {
        super(astNodeType.TRYCATCH);
        this.tryInstList = tryInstList;
        this.catchVarName = catchVarName;
        this.catchInstList = catchInstList;
    }

    public astStatementList getTryInstList() {
        return this.tryInstList;
    }

    public String getCatchVarName() {
        return this.catchVarName;
    }

    public astStatementList getCatchInstList() {
        return this.catchInstList;
    }
}
