/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

/**
 * A script bool. Its public (Environment, ArrayList) methods are the script class bool.
 */
public class AussomBool extends AussomType {
    private final boolean value;

    public AussomBool(boolean value) {
        super(cType.cBool);
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(this.value);
    }
}
