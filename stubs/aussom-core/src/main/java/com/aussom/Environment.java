/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomObject;
import com.aussom.types.Members;

/**
 * Execution context of one function call: the engine, the object the call runs on, the local
 * variables and the call-stack frame. Extern Java methods receive it.
 */
public class Environment {
    private final Engine engine;
    private AussomObject classInstance = null;
    private AussomObject curObj = null;
    private Members locals = new Members();
    private CallStack callStack;

    public Environment(Engine eng) {
        this.engine = eng;
        this.callStack = eng.getMainCallStack();
    }

    public Engine getEngine() {
        return this.engine;
    }

    /**
     * Fills the context.
     * @param classInstance The object the code runs on (may be null).
     * @param locals The local variables.
     * @param stack The call-stack frame.
     */
    public void setEnvironment(AussomObject classInstance, Members locals, CallStack stack) {
        this.classInstance = classInstance;
        this.curObj = classInstance;
        this.locals = locals;
        this.callStack = stack;
    }

    /** The script object that owns the running extern Java object (or the current object). */
    public AussomObject getClassInstance() {
        return this.classInstance;
    }

    public void setClassInstance(AussomObject o) {
        this.classInstance = o;
    }

    /** The current object ('this'), or null. */
    public AussomObject getCurObj() {
        return this.curObj;
    }

    public void setCurObj(AussomObject o) {
        this.curObj = o;
    }

    public Members getLocals() {
        return this.locals;
    }

    public CallStack getCallStack() {
        return this.callStack;
    }

    /** A script class by name, or null. */
    public astClass getClassByName(String name) throws aussomException {
        return this.engine.getClassByName(name);
    }

    /**
     * Independent copy bound to curObj, for running callbacks on another thread.
     * @param curObj The current object of the copy.
     * @return The copy.
     */
    public Environment clone(AussomObject curObj) {
        Environment env = new Environment(this.engine);
        env.classInstance = this.classInstance;
        env.curObj = curObj;
        env.locals = this.locals.copy();
        env.callStack = this.callStack;
        return env;
    }
}
