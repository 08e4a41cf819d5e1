/*
 * Holds the signature of a native function for scripts and converts it into FunctionDescriptors
 * for the linker. wrap fills the instance behind a NativeFunctionType script object. The fixed
 * argument list is stored once, while variadic tail types are supplied on each call to
 * toVariadicFunctionDescriptor. Because of this, one function type can describe calls with
 * different tails.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemoryLayout;
import java.util.ArrayList;
import java.util.List;

public class PanamaFunctionType {
	private PanamaSupport.TypeSpec returnType;
	private ArrayList<PanamaSupport.TypeSpec> argTypes = new ArrayList<PanamaSupport.TypeSpec>();
	private boolean variadic = false;

	public static AussomType wrap(Environment env, PanamaSupport.TypeSpec returnType, ArrayList<PanamaSupport.TypeSpec> argTypes) throws aussomException {
		return wrap(env, returnType, argTypes, false);
	}

	public static AussomType wrap(Environment env, PanamaSupport.TypeSpec returnType, ArrayList<PanamaSupport.TypeSpec> argTypes, boolean variadic) throws aussomException {
		AussomObject obj = env.getEngine().instantiateObject("NativeFunctionType");
		PanamaFunctionType fnType = (PanamaFunctionType)obj.getExternObject();
		fnType.returnType = returnType;
		fnType.argTypes = argTypes;
		fnType.variadic = variadic;
		return obj;
	}

	public PanamaSupport.TypeSpec getReturnType() {
		return returnType;
	}

	public List<PanamaSupport.TypeSpec> getArgTypes() {
		return argTypes;
	}

	public boolean isVariadic() {
		return variadic;
	}

	/**
	 * Counts only the declared arguments and never any tail types.
	 */
	public int getFixedArgCount() {
		return argTypes.size();
	}

	public FunctionDescriptor toFunctionDescriptor() {
		ArrayList<MemoryLayout> argLayouts = new ArrayList<MemoryLayout>();
		for (PanamaSupport.TypeSpec argType : argTypes) {
			argLayouts.add(argType.layout);
		}
		// A VOID return maps to ofVoid; any other kind uses returnType.layout.
		if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
			return FunctionDescriptor.ofVoid(argLayouts.toArray(new MemoryLayout[0]));
		}
		return FunctionDescriptor.of(returnType.layout, argLayouts.toArray(new MemoryLayout[0]));
	}

	/**
	 * Build a full FunctionDescriptor including variadic tail arguments.
	 * The tail types are passed separately since they aren't stored in the type.
	 */
	public FunctionDescriptor toVariadicFunctionDescriptor(List<PanamaSupport.TypeSpec> tailTypes) {
		// Fixed layouts come first, then tail layouts in the given order. For example, one fixed
		// pointer plus an int and a double tail gives the argument layouts (pointer, int, double).
		// An empty tail list yields the same descriptor as toFunctionDescriptor.
		ArrayList<MemoryLayout> argLayouts = new ArrayList<MemoryLayout>();
		for (PanamaSupport.TypeSpec argType : argTypes) {
			argLayouts.add(argType.layout);
		}
		for (PanamaSupport.TypeSpec tail : tailTypes) {
			argLayouts.add(tail.layout);
		}
		if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
			return FunctionDescriptor.ofVoid(argLayouts.toArray(new MemoryLayout[0]));
		}
		return FunctionDescriptor.of(returnType.layout, argLayouts.toArray(new MemoryLayout[0]));
	}

}
