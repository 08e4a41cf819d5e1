/*
 * Holds the signature of a native callback for scripts. It turns that signature into the linker's
 * FunctionDescriptor and into the Java MethodType that an upcall target must match. wrap fills the
 * instance behind a NativeCallbackType script object. Both conversion methods walk argTypes in
 * order, so each position in the native signature matches the same position in the Java method.
 * The variadic flag is only stored and reported through isVariadic.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

public class PanamaCallbackType {
	private PanamaSupport.TypeSpec returnType;
	private ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<PanamaSupport.TypeSpec>();
	private boolean variadic = false;

	public static AussomType wrap(Environment env, PanamaSupport.TypeSpec returnType, ArrayList<PanamaSupport.TypeSpec> argTypes) throws aussomException {
		return wrap(env, returnType, argTypes, false);
	}

	public static AussomType wrap(Environment env, PanamaSupport.TypeSpec returnType, ArrayList<PanamaSupport.TypeSpec> argTypes, boolean variadic) throws aussomException {
		AussomObject obj = env.getEngine().instantiateObject("NativeCallbackType");
		PanamaCallbackType cbType = (PanamaCallbackType)obj.getExternObject();
		cbType.returnType = returnType;
		// The given list is stored by reference, and getArgTypes hands out that same list.
		cbType.argTypes = argTypes;
		cbType.variadic = variadic;
		return obj;
	}

	public boolean isVariadic() {
		return variadic;
	}

	public PanamaSupport.TypeSpec getReturnType() {
		return returnType;
	}

	public List<PanamaSupport.TypeSpec> getArgTypes() {
		return argTypes;
	}

	public FunctionDescriptor toFunctionDescriptor() {
		ArrayList<MemoryLayout> argLayouts = new ArrayList<MemoryLayout>();
		for (PanamaSupport.TypeSpec argType : argTypes) {
			argLayouts.add(argType.layout);
		}
		// A VOID return maps to ofVoid; any other kind passes returnType.layout as the return
		// layout.
		if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
			return FunctionDescriptor.ofVoid(argLayouts.toArray(new MemoryLayout[0]));
		}
		return FunctionDescriptor.of(returnType.layout, argLayouts.toArray(new MemoryLayout[0]));
	}

	/**
	 * MethodType listing the Java carrier types of the callback.
	 * When the return type is a composite record, a SegmentAllocator
	 * is added as the first parameter and the return carrier is a MemorySegment.
	 */
	public MethodType toMethodType() throws aussomException {
		ArrayList<Class<?>> carriers = new ArrayList<Class<?>>();
		// The allocator goes first, ahead of all declared arguments.
		if (returnType.isCompositeRecord()) {
			carriers.add(SegmentAllocator.class);
		}
		for (PanamaSupport.TypeSpec argType : argTypes) {
			carriers.add(PanamaSupport.carrierForType(argType));
		}
		Class<?> returnCarrier;
		if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
			returnCarrier = void.class;
		} else if (returnType.isCompositeRecord()) {
			returnCarrier = MemorySegment.class;
		} else {
			returnCarrier = PanamaSupport.carrierForType(returnType);
		}
		return MethodType.methodType(returnCarrier, carriers);
	}

	/**
	 * Delegates to PanamaSupport.signatureMap with the same return and argument specs.
	 */
	public AussomType signature(Environment env, ArrayList<AussomType> args) {
		return PanamaSupport.signatureMap(returnType, argTypes);
	}
}
