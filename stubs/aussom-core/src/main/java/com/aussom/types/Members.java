/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values: the local variables of a call or the member variables of an object. Safe to
 * use from several threads (callbacks may run on timer or server threads).
 */
public class Members {
    private final Map<String, AussomType> vals = new ConcurrentHashMap<>();

    public Members() { }

    public boolean contains(String name) {
        return this.vals.containsKey(name);
    }

    /** The value, or null (Java) when the name is not set. */
    public AussomType get(String name) {
        return this.vals.get(name);
    }

    public void put(String name, AussomType val) {
        this.vals.put(name, val == null ? new AussomNull() : val);
    }

    /** A copy of the values. */
    public Members copy() {
        Members m = new Members();
        m.vals.putAll(this.vals);
        return m;
    }
}
