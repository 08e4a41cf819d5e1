/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Extern object of the script class Date: a point in time in epoch milliseconds, the creation
 * time at first.
 */
public class ADate {
    private long time = System.currentTimeMillis();

    public ADate() { }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Epoch milliseconds. */
    public AussomType getTime(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.time);
    }

    /** setTime(ms); returns this date. */
    public AussomType setTime(Environment env, ArrayList<AussomType> args) {
        this.time = ((AussomInt) args.get(0)).getValue();
        return env.getClassInstance();
    }
}
