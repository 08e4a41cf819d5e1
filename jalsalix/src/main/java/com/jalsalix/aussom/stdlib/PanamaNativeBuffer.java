/*
 * Gives scripts range-checked reads and writes of ints, longs, doubles and NUL-terminated strings
 * over a native memory segment of known size. wrap fills the instance behind a NativeBuffer script
 * object. Each numeric accessor resolves its offset through getOffset, checks it with ensureRange
 * against the stored size, then accesses the segment with a Java value layout. Reads take the
 * offset as the first argument, while writes take the value first and the offset second.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PanamaNativeBuffer {
	private MemorySegment segment;
	/**
	 * This is the usable byte count; every range check compares against it rather than against the
	 * segment.
	 */
	private long size;
	private PanamaNativeArena ownerArena;
	private boolean ownsSegment;

	public static AussomType wrap(Environment env, MemorySegment segment, long size, PanamaNativeArena ownerArena, boolean ownsSegment) throws aussomException {
		AussomObject obj = env.getEngine().instantiateObject("NativeBuffer");
		PanamaNativeBuffer wrapper = (PanamaNativeBuffer)obj.getExternObject();
		wrapper.segment = segment;
		wrapper.size = size;
		wrapper.ownerArena = ownerArena;
		wrapper.ownsSegment = ownsSegment;
		return obj;
	}

	public MemorySegment getSegment() {
		return segment;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Builds a second script object over the same segment, so writes through either object show in
	 * both.
	 */
	public AussomType getWrappedObject(Environment env) throws aussomException {
		return wrap(env, segment, size, ownerArena, ownsSegment);
	}

	private long getOffset(ArrayList<AussomType> args, int index) {
		// A missing offset argument means offset 0.
		return args.size() > index ? ((AussomInt)args.get(index)).getValue() : 0;
	}

	private void ensureRange(long offset, long needed, String prefix) throws aussomException {
		// With size 8, readInt at offset 4 passes (4 + 4 = 8), while readLong at offset 1 fails (1
		// + 8 = 9).
		if (offset < 0 || offset + needed > size) {
			throw new aussomException(prefix + ": Offset " + offset + " is outside the buffer size " + size + ".");
		}
	}

	public AussomType size(Environment env, ArrayList<AussomType> args) {
		return new AussomInt(size);
	}

	public AussomType readInt(Environment env, ArrayList<AussomType> args) throws aussomException {
		long offset = getOffset(args, 0);
		ensureRange(offset, 4, "NativeBuffer.readInt()");
		return new AussomInt(segment.get(ValueLayout.JAVA_INT, offset));
	}

	public AussomType writeInt(Environment env, ArrayList<AussomType> args) throws aussomException {
		long value = ((AussomInt)args.get(0)).getValue();
		long offset = getOffset(args, 1);
		ensureRange(offset, 4, "NativeBuffer.writeInt()");
		// The cast keeps only the low 32 bits of the script integer.
		segment.set(ValueLayout.JAVA_INT, offset, (int)value);
		return env.getClassInstance();
	}

	public AussomType readLong(Environment env, ArrayList<AussomType> args) throws aussomException {
		long offset = getOffset(args, 0);
		ensureRange(offset, 8, "NativeBuffer.readLong()");
		return new AussomInt(segment.get(ValueLayout.JAVA_LONG, offset));
	}

	public AussomType writeLong(Environment env, ArrayList<AussomType> args) throws aussomException {
		long value = ((AussomInt)args.get(0)).getValue();
		long offset = getOffset(args, 1);
		ensureRange(offset, 8, "NativeBuffer.writeLong()");
		segment.set(ValueLayout.JAVA_LONG, offset, value);
		return env.getClassInstance();
	}

	public AussomType readDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
		long offset = getOffset(args, 0);
		ensureRange(offset, 8, "NativeBuffer.readDouble()");
		return new AussomDouble(segment.get(ValueLayout.JAVA_DOUBLE, offset));
	}

	public AussomType writeDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Integer arguments are widened to double, so writeDouble(3) stores 3.0.
		double value = args.get(0) instanceof AussomDouble ? ((AussomDouble)args.get(0)).getValue() : ((AussomInt)args.get(0)).getValue();
		long offset = getOffset(args, 1);
		ensureRange(offset, 8, "NativeBuffer.writeDouble()");
		segment.set(ValueLayout.JAVA_DOUBLE, offset, value);
		return env.getClassInstance();
	}

	public AussomType readString(Environment env, ArrayList<AussomType> args) throws aussomException {
		// The whole buffer is read and decoded up to the first zero byte. If there is no zero
		// byte, all size bytes become the string.
		byte[] bytes = PanamaSupport.readBytes(segment, size);
		int len = 0;
		while (len < bytes.length && bytes[len] != 0) {
			len++;
		}
		return new AussomString(new String(bytes, 0, len, StandardCharsets.UTF_8));
	}

	public AussomType writeString(Environment env, ArrayList<AussomType> args) throws aussomException {
		String value = ((AussomString)args.get(0)).getValue();
		byte[] bytes = PanamaSupport.encodeCString(value);
		// The string is always written at offset 0, and its encoded bytes must fit within size.
		ensureRange(0, bytes.length, "NativeBuffer.writeString()");
		MemorySegment copy = MemorySegment.ofArray(bytes);
		// The heap copy goes into a slice of exactly that length, so bytes beyond it are left
		// untouched.
		this.segment.asSlice(0, bytes.length).copyFrom(copy);
		return env.getClassInstance();
	}

	public AussomType toBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Copies all size bytes, zero bytes included, into a new buffer.
		return PanamaSupport.bytesToBuffer(env, PanamaSupport.readBytes(segment, size));
	}
}
