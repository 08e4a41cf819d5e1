/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Extern object of the script class Buffer: a byte array.
 */
public class ABuffer {
    private byte[] buffer = new byte[0];

    public ABuffer() { }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer == null ? new byte[0] : buffer;
    }

    /** Number of bytes. */
    public AussomType size(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.buffer.length);
    }

    /** The bytes as UTF-8 text. */
    public AussomType getString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(new String(this.buffer, StandardCharsets.UTF_8));
    }

    /** Sets the bytes to the UTF-8 text; returns this buffer. */
    public AussomType setString(Environment env, ArrayList<AussomType> args) {
        this.buffer = args.get(0).getValueString().getBytes(StandardCharsets.UTF_8);
        return env.getClassInstance();
    }
}
