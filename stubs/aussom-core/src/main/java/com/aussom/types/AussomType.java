/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;

/**
 * Base of every script value.
 */
public abstract class AussomType {
    private final cType type;

    protected AussomType(cType type) {
        this.type = type;
    }

    /** The value's type tag. */
    public cType getType() {
        return this.type;
    }

    /** String form of the value, as string concatenation and console output show it. */
    public abstract String getValueString();

    /** Script method toString() of the value classes that declare it in lang.aus: the string form. */
    public AussomType toString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(getValueString());
    }

    /** True only for exception values. */
    public boolean isEx() {
        return false;
    }

    /**
     * Script equality (==): numbers by value (1 == 1.0), strings and bools by content, null
     * equals null, everything else by identity.
     */
    public static boolean valueEquals(AussomType a, AussomType b) {
        if (a instanceof AussomInt x && b instanceof AussomInt y) return x.getValue() == y.getValue();
        if (isNumber(a) && isNumber(b)) return toDouble(a) == toDouble(b);
        if (a instanceof AussomString x && b instanceof AussomString y) return x.getValue().equals(y.getValue());
        if (a instanceof AussomBool x && b instanceof AussomBool y) return x.getValue() == y.getValue();
        if (a instanceof AussomNull && b instanceof AussomNull) return true;
        return a == b;
    }

    /** True for int and double values. */
    public static boolean isNumber(AussomType v) {
        return v instanceof AussomInt || v instanceof AussomDouble;
    }

    /** An int or double value as a double. */
    public static double toDouble(AussomType v) {
        return v instanceof AussomInt i ? i.getValue() : ((AussomDouble) v).getValue();
    }

    @Override
    public String toString() {
        return getValueString();
    }
}
