/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;

/**
 * A script double. Its public (Environment, ArrayList) methods are the script class double.
 */
public class AussomDouble extends AussomType {
    private final double value;

    public AussomDouble(double value) {
        super(cType.cDouble);
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public String getValueString() {
        return String.valueOf(this.value);
    }

    /** Drops the fraction. */
    public AussomType toInt(Environment env, ArrayList<AussomType> args) {
        return new AussomInt((long) this.value);
    }
}
