/*
 * Wraps a java.lang.foreign Arena for scripts and allocates buffers and structs from it. Each
 * allocation method first checks that the arena is still open, then hands the new segment to a
 * PanamaNativeBuffer or PanamaNativeStruct that points back at this wrapper. close first releases
 * any callbacks held in the lazily created registry, then closes the underlying arena only when
 * this wrapper owns it. After close, every allocation call fails.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.util.ArrayList;

public class PanamaNativeArena {
	private Arena arena;
	/**
	 * False for an arena this wrapper only borrows; close then leaves that arena open.
	 */
	private boolean owner;
	private boolean closed = false;
	private PanamaCallbackRegistry callbackRegistry;

	public static AussomType wrap(Environment env, Arena arena, boolean owner) throws aussomException {
		AussomObject obj = env.getEngine().instantiateObject("NativeArena");
		PanamaNativeArena wrapper = (PanamaNativeArena)obj.getExternObject();
		wrapper.arena = arena;
		wrapper.owner = owner;
		return obj;
	}

	public PanamaCallbackRegistry callbackRegistry() {
		// The registry is created on first use, so close has nothing to release if no callback was
		// ever retained.
		if (callbackRegistry == null) {
			callbackRegistry = new PanamaCallbackRegistry();
		}
		return callbackRegistry;
	}

	public Arena getArena() {
		return arena;
	}

	public void ensureOpen(String prefix) throws aussomException {
		if (closed) {
			throw new aussomException(prefix + ": Arena is already closed.");
		}
	}

	public AussomType alloc(Environment env, ArrayList<AussomType> args) throws aussomException {
		ensureOpen("NativeArena.alloc()");
		// args[0] is the type token, and an optional args[1] gives the initial value.
		PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "NativeArena.alloc()");
		if (typeSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR && typeSpec.kind != PanamaSupport.TypeSpec.Kind.CSTRING && typeSpec.kind != PanamaSupport.TypeSpec.Kind.POINTER) {
			throw new aussomException("NativeArena.alloc(): Only scalar, cstring, and pointer tokens may be allocated with alloc().");
		}
		// A cstring token is sized to fit its initial string and terminator, or one byte without one.
		long size = typeSpec.kind != PanamaSupport.TypeSpec.Kind.CSTRING ? typeSpec.layout.byteSize()
			: args.size() > 1 && args.get(1) instanceof AussomString s ? PanamaSupport.encodeCString(s.getValue()).length : 1L;
		// The buffer is marked as not owning its segment because the arena's lifetime governs that
		// memory.
		AussomType result = PanamaNativeBuffer.wrap(env, arena.allocate(size), size, this, false);
		if (args.size() > 1) {
			PanamaNativeBuffer buffer = (PanamaNativeBuffer)((AussomObject)result).getExternObject();
			// A null initial value, or a pointer token with any value, leaves the memory as
			// allocated. A cstring token with a non-string value gets the one-byte buffer and no
			// write.
			if (!(args.get(1) instanceof AussomNull)) {
				if (typeSpec.kind == PanamaSupport.TypeSpec.Kind.SCALAR) {
					PanamaSupport.writeScalarValue(typeSpec, buffer.getSegment(), 0L, args.get(1), "NativeArena.alloc()");
				} else if (typeSpec.kind == PanamaSupport.TypeSpec.Kind.CSTRING && args.get(1) instanceof AussomString) {
					// writeString copies the encoded bytes at offset 0 into the buffer sized above
					// from the same encoding, so they fit exactly.
					buffer.writeString(env, new ArrayList<AussomType>(){{add(args.get(1));}});
				}
			}
		}
		return result;
	}

	public AussomType allocLayout(Environment env, ArrayList<AussomType> args) throws aussomException {
		ensureOpen("NativeArena.allocLayout()");
		// Anything other than an object backed by PanamaNativeStructLayout is rejected before the
		// cast.
		if (!(args.get(0) instanceof AussomObject) || !(((AussomObject)args.get(0)).getExternObject() instanceof PanamaNativeStructLayout)) {
			throw new aussomException("NativeArena.allocLayout(): Expected NativeStructLayout.");
		}
		PanamaNativeStructLayout structLayout = (PanamaNativeStructLayout)((AussomObject)args.get(0)).getExternObject();
		// The segment is allocated from the struct's own layout, so its size and alignment follow
		// that layout.
		return PanamaNativeStruct.wrap(env, structLayout, arena.allocate(structLayout.getLayout()), this, true);
	}

	public AussomType allocArray(Environment env, ArrayList<AussomType> args) throws aussomException {
		ensureOpen("NativeArena.allocArray()");
		PanamaSupport.TypeSpec typeSpec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(0), "NativeArena.allocArray()");
		if (typeSpec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
			throw new aussomException("NativeArena.allocArray(): Only scalar arrays are supported in phase 1.");
		}
		AussomList items = (AussomList)args.get(1);
		// Each list item takes one element slot. For example, three items of a 4-byte layout give
		// 12 bytes, written at offsets 0, 4 and 8.
		long size = typeSpec.layout.byteSize() * items.size();
		PanamaNativeBuffer buffer = (PanamaNativeBuffer)((AussomObject)PanamaNativeBuffer.wrap(env, arena.allocate(size), size, this, false)).getExternObject();
		long offset = 0;
		for (AussomType item : items.getValue()) {
			PanamaSupport.writeScalarValue(typeSpec, buffer.getSegment(), offset, item, "NativeArena.allocArray()");
			offset += typeSpec.layout.byteSize();
		}
		// A fresh script object is wrapped around the same segment, size and arena.
		return buffer.getWrappedObject(env);
	}

	public AussomType allocBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
		ensureOpen("NativeArena.allocBuffer()");
		// The size is taken straight from args[0] with no check in this method.
		long byteSize = ((AussomInt)args.get(0)).getValue();
		return PanamaNativeBuffer.wrap(env, arena.allocate(byteSize), byteSize, this, false);
	}

	public AussomType close(Environment env, ArrayList<AussomType> args) {
		if (!closed) {
			if (callbackRegistry != null) {
				callbackRegistry.releaseAll();
			}
			if (owner) {
				arena.close();
			}
		}
		// Set unconditionally, so a second close skips the release steps and still returns the
		// instance.
		closed = true;
		return env.getClassInstance();
	}
}
