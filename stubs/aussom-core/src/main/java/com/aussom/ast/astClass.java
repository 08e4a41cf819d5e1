/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.Interpreter;
import com.aussom.types.AussomList;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class declaration: [static] [extern] class Name ["java.Class"] [: Parent, ...] { ... }.
 */
public class astClass extends astNode {
    private boolean isStatic = false;
    private String externClassName = null;
    private final List<String> extendedClasses = new ArrayList<>();
    private final Map<String, astNode> members = new LinkedHashMap<>();
    private final List<astFunctDef> functions = new ArrayList<>();
    private Engine engine = null;

    public astClass(String name) {
        super(astNodeType.CLASS);
        setName(name);
    }

    public boolean getStatic() {
        return this.isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    /** The bound Java class name of an extern class, or null. */
    public String getExternClassName() {
        return this.externClassName;
    }

    public void setExternClassName(String externClassName) {
        this.externClassName = externClassName;
    }

    /** Parent class names in declaration order. */
    public List<String> getExtendedClasses() {
        return this.extendedClasses;
    }

    /** Member name to initializer node (which carries the member's name and position). */
    public Map<String, astNode> getMembers() {
        return this.members;
    }

    public boolean containsMember(String name) {
        return this.members.containsKey(name);
    }

    public astNode getMember(String name) {
        return this.members.get(name);
    }

    public List<astFunctDef> getAllFunctions() {
        return this.functions;
    }

    /** All overloads with the name, in declaration order; empty when none. */
    public List<astFunctDef> getFunctionsByName(String name) {
        List<astFunctDef> ret = new ArrayList<>();
        for (astFunctDef f : this.functions) {
            if (f.getName().equals(name)) ret.add(f);
        }
        return ret;
    }

    /** The engine the class is registered with. */
    public Engine getEngine() {
        return this.engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * True when this class is the named class or inherits from it.
     */
    public boolean instanceOf(String className) throws aussomException {
        if (getName().equals(className)) return true;
        for (String parent : this.extendedClasses) {
            astClass pc = this.engine == null ? null : this.engine.getClassByName(parent);
            if (pc != null && pc != this && pc.instanceOf(className)) return true;
        }
        return false;
    }

    /**
     * Creates an instance and runs its constructor.
     * @param env The caller's environment.
     * @param flag Unused, kept for callers (always false).
     * @param ctorArgs Constructor arguments.
     * @return The new object, or an AussomException value when creation or the constructor fails.
     */
    public AussomType instantiate(Environment env, boolean flag, AussomList ctorArgs) throws aussomException {
        try {
            return Interpreter.instantiate(env, this, ctorArgs.getValue());
        } catch (aussomException e) {
            return e.toValue();
        }
    }
}
