/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;
import com.aussom.Interpreter;
import com.aussom.ast.aussomException;

/**
 * A function of an object taken as a value (this.onTick, obj.handler, or a bare function name
 * inside a class). Java code calls it back with {@link #call}, from any thread.
 */
public class AussomCallback extends AussomType {
    private final Environment env;
    private final AussomObject obj;
    private final String functionName;

    public AussomCallback(Environment env, AussomObject obj, String functionName) {
        super(cType.cCallback);
        this.env = env;
        this.obj = obj;
        this.functionName = functionName;
    }

    /** The environment captured when the callback was created. */
    public Environment getEnv() {
        return this.env;
    }

    /** The object the callback is bound to. */
    public AussomObject getObj() {
        return this.obj;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    /**
     * Calls the function with the arguments. A script error comes back as an AussomException
     * value, never as a Java exception.
     * @param env The caller's environment (its call stack is used), or null for the captured one.
     * @param args The arguments.
     * @return The function's result.
     */
    public AussomType call(Environment env, AussomList args) {
        try {
            return Interpreter.callFunction(env != null ? env : this.env, this.obj, this.functionName, args.getValue(), false);
        } catch (aussomException e) {
            return e.toValue();
        }
    }

    @Override
    public String getValueString() {
        return "callback " + this.obj.getClassDef().getName() + "." + this.functionName;
    }
}
