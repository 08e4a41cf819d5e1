/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

/**
 * The script value null.
 */
public class AussomNull extends AussomType {
    public AussomNull() {
        super(cType.cNull);
    }

    @Override
    public String getValueString() {
        return "null";
    }
}
