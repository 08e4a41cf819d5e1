/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A script string. Its public (Environment, ArrayList) methods are the script class string.
 */
public class AussomString extends AussomType {
    private final String value;

    public AussomString(String value) {
        super(cType.cString);
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return this.value;
    }

    public String str() {
        return this.value;
    }

    @Override
    public String getValueString() {
        return this.value;
    }

    private static String arg(ArrayList<AussomType> args, int i) {
        return args.get(i).getValueString();
    }

    public AussomType length(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.value.length());
    }

    public AussomType contains(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.value.contains(arg(args, 0)));
    }

    /** Index of the first occurrence, or -1. */
    public AussomType indexOf(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.value.indexOf(arg(args, 0)));
    }

    public AussomType startsWith(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.value.startsWith(arg(args, 0)));
    }

    public AussomType endsWith(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.value.endsWith(arg(args, 0)));
    }

    /** Splits on the literal delimiter and returns a list of strings. */
    public AussomType split(Environment env, ArrayList<AussomType> args) {
        AussomList ret = new AussomList();
        for (String part : this.value.split(Pattern.quote(arg(args, 0)), -1)) {
            ret.add(new AussomString(part));
        }
        return ret;
    }

    /** substr(start) or substr(start, end), end exclusive. */
    public AussomType substr(Environment env, ArrayList<AussomType> args) {
        int start = (int) ((AussomInt) args.get(0)).getValue();
        int end = args.size() > 1 && args.get(1) instanceof AussomInt i ? (int) i.getValue() : this.value.length();
        if (start < 0 || end > this.value.length() || start > end) {
            return new AussomException("string.substr(): Index out of range (" + start + ", " + end + ").");
        }
        return new AussomString(this.value.substring(start, end));
    }

    public AussomType replace(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.value.replace(arg(args, 0), arg(args, 1)));
    }

    public AussomType trim(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.value.trim());
    }

    public AussomType toUpper(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.value.toUpperCase());
    }

    public AussomType toLower(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.value.toLowerCase());
    }

    public AussomType toInt(Environment env, ArrayList<AussomType> args) {
        try {
            return new AussomInt(Long.parseLong(this.value.trim()));
        } catch (NumberFormatException e) {
            return new AussomException("string.toInt(): Not an int: '" + this.value + "'");
        }
    }

    public AussomType toDouble(Environment env, ArrayList<AussomType> args) {
        try {
            return new AussomDouble(Double.parseDouble(this.value.trim()));
        } catch (NumberFormatException e) {
            return new AussomException("string.toDouble(): Not a number: '" + this.value + "'");
        }
    }

    public AussomType toString(Environment env, ArrayList<AussomType> args) {
        return this;
    }
}
