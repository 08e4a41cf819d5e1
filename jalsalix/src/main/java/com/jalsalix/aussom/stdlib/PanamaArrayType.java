/*
 * Describes a fixed-length native array type for scripts. wrap creates the script-side
 * NativeArrayType object and fills the instance behind it. Other native code reads the stored
 * values through the getters, and scripts query length, element type name, nesting and ownership
 * through the AussomType methods. Byte sizes are computed recursively, and a nested array type
 * takes the place of the element's own layout.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

public class PanamaArrayType {
	private PanamaSupport.TypeSpec elementType;
	private long length;
	private PanamaArrayType nestedElementArray;
	private String ownership;

	/**
	 * The engine's NativeArrayType object must carry an instance of this class as its extern
	 * object. The fields are set on that instance after creation, so the returned script object
	 * already describes the array.
	 */
	public static AussomType wrap(Environment env, PanamaSupport.TypeSpec elementType, long length, PanamaArrayType nestedElementArray, String ownership) throws aussomException {
		AussomObject obj = env.getEngine().instantiateObject("NativeArrayType");
		PanamaArrayType arr = (PanamaArrayType)obj.getExternObject();
		arr.elementType = elementType;
		arr.length = length;
		arr.nestedElementArray = nestedElementArray;
		arr.ownership = ownership;
		return obj;
	}

	public PanamaSupport.TypeSpec getElementType() {
		return this.elementType;
	}

	public long getLength() {
		return this.length;
	}

	public PanamaArrayType getNestedElementArray() {
		return this.nestedElementArray;
	}

	public String getOwnership() {
		return this.ownership;
	}

	/**
	 * A nested array takes priority over the element type's layout. For example, three nested
	 * arrays of four 4-byte elements give an element size of 16 and a total size of 48.
	 */
	public long elementByteSize() throws aussomException {
		if (nestedElementArray != null) {
			return nestedElementArray.totalByteSize();
		}
		if (elementType.layout == null) {
			throw new aussomException("NativeArrayType: Element type '" + elementType.displayName + "' has no layout.");
		}
		return elementType.layout.byteSize();
	}

	public long totalByteSize() throws aussomException {
		// A zero or negative length counts as not concrete, so no total size can be derived from
		// it.
		if (length <= 0) {
			throw new aussomException("NativeArrayType: Array total size requires a concrete length.");
		}
		return elementByteSize() * length;
	}

	public AussomType length(Environment env, ArrayList<AussomType> args) {
		return new AussomInt(length);
	}

	public AussomType elementTypeName(Environment env, ArrayList<AussomType> args) {
		return new AussomString(elementType.displayName);
	}

	public AussomType isNested(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(nestedElementArray != null);
	}

	public AussomType ownership(Environment env, ArrayList<AussomType> args) {
		// A missing ownership value reaches the script as a null value.
		if (ownership == null) {
			return new AussomNull();
		}
		return new AussomString(ownership);
	}
}
