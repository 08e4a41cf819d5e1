/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;

/**
 * A 64-bit script int. Its public (Environment, ArrayList) methods are the script class int.
 */
public class AussomInt extends AussomType {
    private final long value;

    public AussomInt(long value) {
        super(cType.cInt);
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(this.value);
    }

    public AussomType toDouble(Environment env, ArrayList<AussomType> args) {
        return new AussomDouble(this.value);
    }
}
