/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * A script list. Its public (Environment, ArrayList) methods are the script class list.
 */
public class AussomList extends AussomType {
    private final List<AussomType> value = new ArrayList<>();

    public AussomList() {
        super(cType.cList);
    }

    /** The live backing list. */
    public List<AussomType> getValue() {
        return this.value;
    }

    public void add(AussomType v) {
        this.value.add(v);
    }

    public int size() {
        return this.value.size();
    }

    @Override
    public String getValueString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < this.value.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(this.value.get(i).getValueString());
        }
        return sb.append("]").toString();
    }

    private AussomType checkIndex(ArrayList<AussomType> args, String fn) {
        long i = ((AussomInt) args.get(0)).getValue();
        if (i < 0 || i >= this.value.size()) {
            return new AussomException("list." + fn + "(): Index " + i + " out of range (size " + this.value.size() + ").");
        }
        return null;
    }

    /** Appends the value and returns this list. */
    public AussomType add(Environment env, ArrayList<AussomType> args) {
        this.value.add(args.get(0));
        return this;
    }

    public AussomType get(Environment env, ArrayList<AussomType> args) {
        AussomType err = checkIndex(args, "get");
        return err != null ? err : this.value.get((int) ((AussomInt) args.get(0)).getValue());
    }

    /** set(index, value), returns this list. */
    public AussomType set(Environment env, ArrayList<AussomType> args) {
        AussomType err = checkIndex(args, "set");
        if (err != null) return err;
        this.value.set((int) ((AussomInt) args.get(0)).getValue(), args.get(1));
        return this;
    }

    /** Removes and returns the item at the index. */
    public AussomType remove(Environment env, ArrayList<AussomType> args) {
        AussomType err = checkIndex(args, "remove");
        return err != null ? err : this.value.remove((int) ((AussomInt) args.get(0)).getValue());
    }

    public AussomType size(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.value.size());
    }

    public AussomType contains(Environment env, ArrayList<AussomType> args) {
        for (AussomType v : this.value) {
            if (valueEquals(v, args.get(0))) return new AussomBool(true);
        }
        return new AussomBool(false);
    }

    /** The items' strings joined with the separator. */
    public AussomType join(Environment env, ArrayList<AussomType> args) {
        List<String> parts = new ArrayList<>();
        for (AussomType v : this.value) parts.add(v.getValueString());
        return new AussomString(String.join(args.get(0).getValueString(), parts));
    }
}
