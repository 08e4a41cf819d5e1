/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A script map with string keys, in insertion order. Its public (Environment, ArrayList)
 * methods are the script class map.
 */
public class AussomMap extends AussomType {
    private final Map<String, AussomType> value = Collections.synchronizedMap(new LinkedHashMap<>());

    public AussomMap() {
        super(cType.cMap);
    }

    /** The live backing map. */
    public Map<String, AussomType> getValue() {
        return this.value;
    }

    public void put(String key, AussomType v) {
        this.value.put(key, v);
    }

    @Override
    public String getValueString() {
        StringBuilder sb = new StringBuilder("[");
        synchronized (this.value) {
            for (Map.Entry<String, AussomType> e : this.value.entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append(": ").append(e.getValue().getValueString());
            }
        }
        return sb.append(this.value.isEmpty() ? ":]" : "]").toString();
    }

    /** put(key, value), returns this map. */
    public AussomType put(Environment env, ArrayList<AussomType> args) {
        this.value.put(args.get(0).getValueString(), args.get(1));
        return this;
    }

    /** The value for the key, or null. */
    public AussomType get(Environment env, ArrayList<AussomType> args) {
        AussomType v = this.value.get(args.get(0).getValueString());
        return v == null ? new AussomNull() : v;
    }

    public AussomType contains(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.value.containsKey(args.get(0).getValueString()));
    }

    /** Removes the key and returns its value, or null. */
    public AussomType remove(Environment env, ArrayList<AussomType> args) {
        AussomType v = this.value.remove(args.get(0).getValueString());
        return v == null ? new AussomNull() : v;
    }

    /** The keys as a list of strings. */
    public AussomType keys(Environment env, ArrayList<AussomType> args) {
        AussomList ret = new AussomList();
        synchronized (this.value) {
            for (String k : this.value.keySet()) ret.add(new AussomString(k));
        }
        return ret;
    }

    public AussomType size(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.value.size());
    }
}
