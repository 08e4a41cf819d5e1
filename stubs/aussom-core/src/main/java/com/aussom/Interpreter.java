/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import com.aussom.ast.AccessType;
import com.aussom.ast.astBool;
import com.aussom.ast.astBreak;
import com.aussom.ast.astClass;
import com.aussom.ast.astDouble;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFor;
import com.aussom.ast.astFunctCall;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astIfElse;
import com.aussom.ast.astConditionBlock;
import com.aussom.ast.astInt;
import com.aussom.ast.astList;
import com.aussom.ast.astMap;
import com.aussom.ast.astNewInst;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.aussom.ast.astNull;
import com.aussom.ast.astObj;
import com.aussom.ast.astReturn;
import com.aussom.ast.astStatementList;
import com.aussom.ast.astString;
import com.aussom.ast.astSwitch;
import com.aussom.ast.astThrow;
import com.aussom.ast.astTryCatch;
import com.aussom.ast.astVar;
import com.aussom.ast.astWhile;
import com.aussom.ast.aussomException;
import com.aussom.ast.expType;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.aussom.types.cType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tree-walking evaluator. All per-call state lives in the Environment (locals, current object,
 * call-stack frame), so callbacks may run on any thread.
 */
public final class Interpreter {
    /** Statement result that ends the enclosing loop or switch. */
    private static final Object BREAK = new Object();

    /** Statement result of return. */
    private record Ret(AussomType value) { }

    /** A function found for a call, with the class that declares it. */
    private record Fn(astClass cls, astFunctDef def) { }

    private Interpreter() { }

    // ---------------------------------------------------------------- objects and calls

    /**
     * Creates an instance of the class: extern Java object, member initializers (parents
     * first), then the constructor chosen by argument count.
     */
    public static AussomObject instantiate(Environment env, astClass cls, List<AussomType> args) throws aussomException {
        AussomObject o = new AussomObject(cls);
        initObject(env, o);
        construct(env, o, args);
        return o;
    }

    /** The one instance of a static class, created on first use. */
    static AussomObject staticInstance(Environment env, astClass cls) throws aussomException {
        Engine eng = env.getEngine();
        AussomObject o = eng.staticInstances.get(cls);
        if (o != null) return o;
        o = new AussomObject(cls);
        AussomObject prev = eng.staticInstances.putIfAbsent(cls, o);
        if (prev != null) return prev;
        initObject(env, o);
        construct(env, o, new ArrayList<>());
        return o;
    }

    private static void initObject(Environment env, AussomObject o) throws aussomException {
        Engine eng = env.getEngine();
        astClass ext = findExtern(eng, o.getClassDef(), new HashSet<>());
        if (ext != null && eng.getLoadExternClasses()) o.setExternObject(newExtern(ext));
        initMembers(env, o, o.getClassDef(), new HashSet<>());
    }

    private static astClass findExtern(Engine eng, astClass cls, Set<astClass> seen) throws aussomException {
        if (!seen.add(cls)) return null;
        if (cls.getExternClassName() != null) return cls;
        for (String p : cls.getExtendedClasses()) {
            astClass found = findExtern(eng, parent(eng, cls, p), seen);
            if (found != null) return found;
        }
        return null;
    }

    private static astClass parent(Engine eng, astClass cls, String name) throws aussomException {
        astClass pc = eng.getClassByName(name);
        if (pc == null) throw new aussomException("Class " + cls.getName() + ": Parent class '" + name + "' not found.");
        return pc;
    }

    private static Object newExtern(astClass cls) throws aussomException {
        String jn = cls.getExternClassName();
        Class<?> jc = null;
        for (ClassLoader cl : new ClassLoader[] { ClassLoader.getSystemClassLoader(),
                Thread.currentThread().getContextClassLoader(), Interpreter.class.getClassLoader() }) {
            try {
                if (cl != null) jc = Class.forName(jn, true, cl);
                if (jc != null) break;
            } catch (ClassNotFoundException e) {
                // Try the next loader.
            }
        }
        if (jc == null) throw new aussomException("Class " + cls.getName() + ": Extern Java class '" + jn + "' not found.");
        try {
            return jc.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new aussomException("Class " + cls.getName() + ": Creating '" + jn + "' failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new aussomException("Class " + cls.getName() + ": Creating '" + jn + "' failed: " + e, e);
        }
    }

    private static void initMembers(Environment env, AussomObject o, astClass cls, Set<astClass> seen) throws aussomException {
        if (!seen.add(cls)) return;
        Engine eng = env.getEngine();
        for (String p : cls.getExtendedClasses()) initMembers(env, o, parent(eng, cls, p), seen);
        for (var m : cls.getMembers().entrySet()) {
            Environment ienv = new Environment(eng);
            ienv.setEnvironment(o, new Members(), new CallStack(env.getCallStack(), cls.getName(), m.getKey(),
                    cls.getFileName(), m.getValue().getLineNum()));
            o.getMembers().put(m.getKey(), eval(m.getValue(), ienv));
        }
    }

    private static void construct(Environment env, AussomObject o, List<AussomType> args) throws aussomException {
        astClass cls = o.getClassDef();
        List<astFunctDef> ctors = cls.getFunctionsByName(cls.getName());
        for (astFunctDef f : ctors) {
            if (args.size() >= f.getMinArity() && args.size() <= f.getMaxArity()) {
                invoke(env, o, new Fn(cls, f), args);
                return;
            }
        }
        if (!args.isEmpty() || !ctors.isEmpty()) {
            throw new aussomException("Class " + cls.getName() + ": No constructor takes " + args.size() + " argument(s).");
        }
    }

    /** The overload of name that takes argc arguments (any overload when argc < 0), in the class or else its parents. */
    private static Fn findFunction(Engine eng, astClass cls, String name, int argc, Set<astClass> seen) throws aussomException {
        if (!seen.add(cls)) return null;
        for (astFunctDef f : cls.getAllFunctions()) {
            if (f.getName().equals(name) && (argc < 0 || argc >= f.getMinArity() && argc <= f.getMaxArity())) return new Fn(cls, f);
        }
        for (String p : cls.getExtendedClasses()) {
            Fn f = findFunction(eng, parent(eng, cls, p), name, argc, seen);
            if (f != null) return f;
        }
        return null;
    }

    /** True when the class or a parent has a function of that name. */
    private static boolean hasFunction(Engine eng, astClass cls, String name) throws aussomException {
        return findFunction(eng, cls, name, -1, new HashSet<>()) != null;
    }

    /**
     * Calls a function on a value: a function of an object's class (or its parents), a callback
     * held in an object member, or a method of a value class (string, list, ...).
     * @param env The caller's environment.
     * @param recv The receiver.
     * @param name Function name.
     * @param args Arguments.
     * @param checkAccess When true, non-public functions may only be called on the current object.
     * @return The result.
     */
    public static AussomType callFunction(Environment env, AussomType recv, String name, List<AussomType> args,
                                          boolean checkAccess) throws aussomException {
        Engine eng = env.getEngine();
        if (recv instanceof AussomObject o) {
            astClass cls = o.getClassDef();
            Fn f = findFunction(eng, cls, name, args.size(), new HashSet<>());
            if (f != null) {
                AccessType at = f.def().getAccessType();
                if (checkAccess && at != null && at != AccessType.aPublic && env.getCurObj() != o) {
                    throw new aussomException(cls.getName() + "." + name + "() is not public.");
                }
                return invoke(env, o, f, args);
            }
            if (o.getMembers().get(name) instanceof AussomCallback cb) {
                return callFunction(env, cb.getObj(), cb.getFunctionName(), args, false);
            }
            if (hasFunction(eng, cls, name)) {
                throw new aussomException(cls.getName() + "." + name + "(): No overload takes " + args.size() + " argument(s).");
            }
            throw new aussomException("Class " + cls.getName() + " has no function '" + name + "'.");
        }
        String vcn = typeName(recv);
        astClass vc = recv instanceof AussomNull ? null : eng.getClassByName(vcn);
        Fn f = vc == null ? null : findFunction(eng, vc, name, args.size(), new HashSet<>());
        if (f == null) throw new aussomException("A " + vcn + " value has no function '" + name + "' taking " + args.size() + " argument(s).");
        return invoke(env, recv, f, args);
    }

    private static AussomType invoke(Environment caller, AussomType recv, Fn fn, List<AussomType> args) throws aussomException {
        Environment fenv = new Environment(caller.getEngine());
        CallStack frame = new CallStack(caller.getCallStack(), fn.cls().getName(), fn.def().getName(),
                fn.cls().getFileName(), fn.def().getLineNum());
        fenv.setEnvironment(recv instanceof AussomObject o ? o : null, new Members(), frame);
        try {
            ArrayList<AussomType> bound = bind(fn, args, fenv);
            if (fn.def().isExtern()) return callExtern(fenv, recv, fn, bound);
            if (exec(fn.def().getInstructionList(), fenv) instanceof Ret r && r.value() != null) return r.value();
            return new AussomNull();
        } catch (aussomException e) {
            if (!e.hasAussomStackTrace()) e.setAussomStackTrace(e.getMessage() + frame.trace());
            throw e;
        } catch (StackOverflowError e) {
            throw new aussomException("Stack overflow in " + fn.cls().getName() + "." + fn.def().getName() + "().");
        }
    }

    /** Binds the arguments to the parameters (defaults, types, ... as etc) and returns the bound values. */
    private static ArrayList<AussomType> bind(Fn fn, List<AussomType> args, Environment fenv) throws aussomException {
        ArrayList<AussomType> bound = new ArrayList<>();
        int i = 0;
        for (astNode p : fn.def().getArgList().getArgs()) {
            if (p.getType() == astNodeType.ETCETERA) {
                AussomList rest = new AussomList();
                while (i < args.size()) rest.add(args.get(i++));
                fenv.getLocals().put("etc", rest);
                bound.addAll(rest.getValue());
                break;
            }
            astVar pv = (astVar) p;
            AussomType v = i < args.size() ? args.get(i++) : eval(pv.getDefault(), fenv);
            cType want = pv.getPrimType();
            if (want == cType.cDouble && v instanceof AussomInt n) v = new AussomDouble(n.getValue());
            if (want != null && v.getType() != want && v.getType() != cType.cNull) {
                throw new aussomException(fn.cls().getName() + "." + fn.def().getName() + "(): Parameter '" + pv.getName()
                        + "' expects " + typeName(want) + ", got " + typeName(v) + ".");
            }
            fenv.getLocals().put(pv.getName(), v);
            bound.add(v);
        }
        return bound;
    }

    /** Calls public AussomType name(Environment, ArrayList) of the extern object (a value is its own). */
    private static AussomType callExtern(Environment fenv, AussomType recv, Fn fn, ArrayList<AussomType> args) throws aussomException {
        String where = fn.cls().getName() + "." + fn.def().getName() + "()";
        Object ext = recv instanceof AussomObject o ? o.getExternObject() : recv;
        if (ext == null) throw new aussomException(where + ": No extern Java object is loaded.");
        Object r;
        try {
            Method m = ext.getClass().getMethod(fn.def().getName(), Environment.class, ArrayList.class);
            m.trySetAccessible();
            r = m.invoke(ext, fenv, args);
        } catch (NoSuchMethodException e) {
            throw new aussomException(where + ": Java class " + ext.getClass().getName() + " has no method "
                    + fn.def().getName() + "(Environment, ArrayList).");
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof aussomException ae) throw new aussomException(ae.getMessage(), ae);
            throw new aussomException(where + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new aussomException(where + ": " + e);
        }
        if (r instanceof AussomException ex) throw new aussomException(ex.getText());
        return r == null ? new AussomNull() : (AussomType) r;
    }

    // ---------------------------------------------------------------- statements

    /** Runs the statements of a block (script mode top level). */
    public static void execBlock(astStatementList list, Environment env) throws aussomException {
        exec(list, env);
    }

    private static Object exec(astStatementList list, Environment env) throws aussomException {
        if (list == null) return null;
        for (astNode s : list.getStatements()) {
            Object r = execStmt(s, env);
            if (r != null) return r;
        }
        return null;
    }

    private static Object execStmt(astNode s, Environment env) throws aussomException {
        env.getCallStack().setLine(s.getLineNum());
        switch (s) {
            case astIfElse n -> {
                if (truthy(eval(n.getIfCondition().getExpression(), env))) return exec(n.getIfCondition().getInstructionList(), env);
                for (astConditionBlock cb : n.getIfElseConditions()) {
                    if (truthy(eval(cb.getExpression(), env))) return exec(cb.getInstructionList(), env);
                }
                return exec(n.getElseInstructionList(), env);
            }
            case astWhile n -> {
                while (truthy(eval(n.getExpr(), env))) {
                    Object r = exec(n.getInstructions(), env);
                    if (r == BREAK) break;
                    if (r != null) return r;
                }
                return null;
            }
            case astFor n -> {
                return execFor(n, env);
            }
            case astSwitch n -> {
                AussomType v = eval(n.getExpr(), env);
                int start = n.getCaseValues().indexOf(null);
                for (int i = 0; i < n.getCaseValues().size(); i++) {
                    astNode cv = n.getCaseValues().get(i);
                    if (cv != null && AussomType.valueEquals(v, eval(cv, env))) {
                        start = i;
                        break;
                    }
                }
                for (int i = Math.max(start, 0); start >= 0 && i < n.getBodies().size(); i++) {
                    Object r = exec(n.getBodies().get(i), env);
                    if (r == BREAK) break;
                    if (r != null) return r;
                }
                return null;
            }
            case astTryCatch n -> {
                try {
                    return exec(n.getTryInstList(), env);
                } catch (aussomException e) {
                    if (!e.hasAussomStackTrace()) e.setAussomStackTrace(e.getMessage() + env.getCallStack().trace());
                    env.getLocals().put(n.getCatchVarName(), e.toValue());
                    return exec(n.getCatchInstList(), env);
                }
            }
            case astReturn n -> {
                return new Ret(n.getValue() == null ? null : eval(n.getValue(), env));
            }
            case astBreak n -> {
                return BREAK;
            }
            case astThrow n -> {
                AussomType v = eval(n.getValue(), env);
                aussomException e = new aussomException(v.getValueString());
                if (v instanceof AussomException ex && !ex.getStackTrace().isEmpty()) e.setAussomStackTrace(ex.getStackTrace());
                throw e;
            }
            default -> {
                eval(s, env);
                return null;
            }
        }
    }

    private static Object execFor(astFor n, Environment env) throws aussomException {
        if (n.getVarName() != null) {
            AussomType coll = eval(n.getCond(), env);
            List<AussomType> items;
            if (coll instanceof AussomList l) {
                items = new ArrayList<>(l.getValue());
            } else if (coll instanceof AussomMap m) {
                items = new ArrayList<>();
                synchronized (m.getValue()) {
                    for (String k : m.getValue().keySet()) items.add(new AussomString(k));
                }
            } else {
                throw new aussomException("for: Expected a list or map, got " + typeName(coll) + ".");
            }
            for (AussomType item : items) {
                setVar(n.getVarName(), item, env);
                Object r = exec(n.getBody(), env);
                if (r == BREAK) break;
                if (r != null) return r;
            }
            return null;
        }
        if (n.getInit() != null) eval(n.getInit(), env);
        while (n.getCond() == null || truthy(eval(n.getCond(), env))) {
            Object r = exec(n.getBody(), env);
            if (r == BREAK) break;
            if (r != null) return r;
            if (n.getStep() != null) eval(n.getStep(), env);
        }
        return null;
    }

    // ---------------------------------------------------------------- expressions

    /** Evaluates an expression: its head node, then each link of its getChild() chain. */
    static AussomType eval(astNode n, Environment env) throws aussomException {
        AussomType v = evalHead(n, env);
        for (astNode c = n.getChild(); c != null; c = c.getChild()) v = evalLink(v, c, env);
        return v;
    }

    private static AussomType evalHead(astNode n, Environment env) throws aussomException {
        switch (n) {
            case astInt x -> { return new AussomInt(x.getValue()); }
            case astDouble x -> { return new AussomDouble(x.getValue()); }
            case astString x -> { return new AussomString(x.getValue()); }
            case astBool x -> { return new AussomBool(x.getValue()); }
            case astNull x -> { return new AussomNull(); }
            case astList x -> {
                AussomList l = new AussomList();
                for (astNode i : x.getItems()) l.add(eval(i, env));
                return l;
            }
            case astMap x -> {
                AussomMap m = new AussomMap();
                for (var e : x.getItems().entrySet()) {
                    astNode k = e.getKey();
                    String key = k instanceof astVar kv && kv.getChild() == null && kv.getAssociative() == null
                            ? kv.getName() : eval(k, env).getValueString();
                    m.put(key, eval(e.getValue(), env));
                }
                return m;
            }
            case astNewInst x -> {
                astClass c = env.getEngine().getClassByName(x.getName());
                if (c == null) throw new aussomException("Class '" + x.getName() + "' not found.");
                return instantiate(env, c, evalArgs(x.getArgs(), env));
            }
            case astObj x -> {
                if (env.getCurObj() == null) throw new aussomException("'this' is not defined here.");
                return x.getIndex() == null ? env.getCurObj() : index(env.getCurObj(), eval(x.getIndex(), env));
            }
            case astVar x -> {
                AussomType v = lookup(x.getName(), env);
                return x.getAssociative() == null ? v : index(v, eval(x.getAssociative(), env));
            }
            case astFunctCall x -> {
                List<AussomType> args = evalArgs(x.getArgs(), env);
                if (env.getLocals().get(x.getName()) instanceof AussomCallback cb) {
                    return callFunction(env, cb.getObj(), cb.getFunctionName(), args, false);
                }
                if (env.getCurObj() == null) throw new aussomException("Function '" + x.getName() + "' not found.");
                return callFunction(env, env.getCurObj(), x.getName(), args, false);
            }
            case astExpression x -> { return evalExpr(x, env); }
            default -> throw new aussomException("Cannot evaluate a " + n.getType() + " node.");
        }
    }

    private static AussomType evalLink(AussomType v, astNode c, Environment env) throws aussomException {
        switch (c) {
            case astVar x -> {
                AussomType r = getMember(v, x.getName(), env);
                return x.getAssociative() == null ? r : index(r, eval(x.getAssociative(), env));
            }
            case astFunctCall x -> { return callFunction(env, v, x.getName(), evalArgs(x.getArgs(), env), true); }
            case astObj x -> { return index(v, eval(x.getIndex(), env)); }
            default -> throw new aussomException("Cannot evaluate a " + c.getType() + " link.");
        }
    }

    private static List<AussomType> evalArgs(astFunctDefArgsList args, Environment env) throws aussomException {
        List<AussomType> ret = new ArrayList<>();
        for (astNode a : args.getArgs()) ret.add(eval(a, env));
        return ret;
    }

    /** A bare name: local, member of the current object, its function (callback), or a static class. */
    private static AussomType lookup(String name, Environment env) throws aussomException {
        AussomType v = env.getLocals().get(name);
        if (v != null) return v;
        AussomObject cur = env.getCurObj();
        if (cur != null) {
            v = cur.getMembers().get(name);
            if (v != null) return v;
            if (hasFunction(env.getEngine(), cur.getClassDef(), name)) return new AussomCallback(env, cur, name);
        }
        astClass c = env.getEngine().getClassByName(name);
        if (c != null) {
            if (!c.getStatic()) throw new aussomException("Class " + name + " is not static; create it with new.");
            return staticInstance(env, c);
        }
        throw new aussomException("Undefined variable '" + name + "'.");
    }

    private static AussomType getMember(AussomType v, String name, Environment env) throws aussomException {
        if (!(v instanceof AussomObject o)) throw new aussomException("A " + typeName(v) + " value has no member '" + name + "'.");
        AussomType r = o.getMembers().get(name);
        if (r != null) return r;
        if (hasFunction(env.getEngine(), o.getClassDef(), name)) return new AussomCallback(env, o, name);
        throw new aussomException("Class " + o.getClassDef().getName() + " has no member '" + name + "'.");
    }

    private static void setVar(String name, AussomType v, Environment env) {
        AussomObject cur = env.getCurObj();
        if (!env.getLocals().contains(name) && cur != null && cur.getMembers().contains(name)) {
            cur.getMembers().put(name, v);
        } else {
            env.getLocals().put(name, v);
        }
    }

    private static void assign(astNode target, AussomType v, Environment env) throws aussomException {
        if (target.getChild() == null) {
            if (target instanceof astVar x && x.getAssociative() == null) {
                setVar(x.getName(), v, env);
            } else if (target instanceof astVar x) {
                setIndex(lookup(x.getName(), env), eval(x.getAssociative(), env), v);
            } else if (target instanceof astObj x && x.getIndex() != null) {
                setIndex(env.getCurObj(), eval(x.getIndex(), env), v);
            } else {
                throw new aussomException("Invalid assignment target.");
            }
            return;
        }
        AussomType cur = evalHead(target, env);
        astNode link = target.getChild();
        while (link.getChild() != null) {
            cur = evalLink(cur, link, env);
            link = link.getChild();
        }
        if (link instanceof astVar x && x.getAssociative() == null) {
            if (!(cur instanceof AussomObject o)) throw new aussomException("Cannot set member '" + x.getName() + "' of a " + typeName(cur) + " value.");
            o.getMembers().put(x.getName(), v);
        } else if (link instanceof astVar x) {
            setIndex(getMember(cur, x.getName(), env), eval(x.getAssociative(), env), v);
        } else if (link instanceof astObj x) {
            setIndex(cur, eval(x.getIndex(), env), v);
        } else {
            throw new aussomException("Invalid assignment target.");
        }
    }

    private static AussomType index(AussomType c, AussomType i) throws aussomException {
        if (c instanceof AussomMap m) {
            AussomType r = m.getValue().get(i.getValueString());
            return r == null ? new AussomNull() : r;
        }
        if (c instanceof AussomList l) return l.getValue().get(listIndex(i, l.size()));
        if (c instanceof AussomString s) return new AussomString(String.valueOf(s.getValue().charAt(listIndex(i, s.getValue().length()))));
        throw new aussomException("A " + typeName(c) + " value can't be indexed.");
    }

    private static void setIndex(AussomType c, AussomType i, AussomType v) throws aussomException {
        if (c instanceof AussomMap m) {
            m.put(i.getValueString(), v);
        } else if (c instanceof AussomList l) {
            l.getValue().set(listIndex(i, l.size()), v);
        } else {
            throw new aussomException("A " + typeName(c) + " value can't be indexed.");
        }
    }

    private static int listIndex(AussomType i, int size) throws aussomException {
        if (!(i instanceof AussomInt n)) throw new aussomException("Index must be an int, got " + typeName(i) + ".");
        if (n.getValue() < 0 || n.getValue() >= size) throw new aussomException("Index " + n.getValue() + " out of range (size " + size + ").");
        return (int) n.getValue();
    }

    private static AussomType evalExpr(astExpression e, Environment env) throws aussomException {
        switch (e.geteType()) {
            case ASSIGNMENT, SET -> {
                // A compound assignment's operation has no left operand: it is the target's value.
                AussomType v = e.getRight() instanceof astExpression r && r.getLeft() == null
                        ? binary(r, eval(e.getLeft(), env), eval(r.getRight(), env)) : eval(e.getRight(), env);
                assign(e.getLeft(), v, env);
                return v;
            }
            case GROUP -> { return eval(e.getLeft(), env); }
            case AND -> { return new AussomBool(truthy(eval(e.getLeft(), env)) && truthy(eval(e.getRight(), env))); }
            case OR -> { return new AussomBool(truthy(eval(e.getLeft(), env)) || truthy(eval(e.getRight(), env))); }
            case NOT -> { return new AussomBool(!truthy(eval(e.getLeft(), env))); }
            case TERNARY -> { return eval(truthy(eval(e.getLeft(), env)) ? e.getRight() : e.getOther(), env); }
            case NEGATE -> {
                AussomType v = eval(e.getLeft(), env);
                if (v instanceof AussomInt n) return new AussomInt(-n.getValue());
                if (v instanceof AussomDouble d) return new AussomDouble(-d.getValue());
                throw new aussomException("Operator - is not defined for " + typeName(v) + ".");
            }
            case BITNOT -> {
                if (eval(e.getLeft(), env) instanceof AussomInt n) return new AussomInt(~n.getValue());
                throw new aussomException("Operator ~ needs an int.");
            }
            case INSTANCEOF -> {
                AussomType v = eval(e.getLeft(), env);
                String cn = e.getRight().getName();
                return new AussomBool(v instanceof AussomObject o ? o.getClassDef().instanceOf(cn) : typeName(v).equals(cn));
            }
            default -> { return binary(e, eval(e.getLeft(), env), eval(e.getRight(), env)); }
        }
    }

    private static AussomType binary(astExpression e, AussomType a, AussomType b) throws aussomException {
        switch (e.geteType()) {
            case EQ -> { return new AussomBool(AussomType.valueEquals(a, b)); }
            case NEQ -> { return new AussomBool(!AussomType.valueEquals(a, b)); }
            case ADD -> {
                if (a instanceof AussomString || b instanceof AussomString) return new AussomString(a.getValueString() + b.getValueString());
            }
            case LT, GT, LTEQ, GTEQ -> {
                if (a instanceof AussomString x && b instanceof AussomString y) return compare(e, x.getValue().compareTo(y.getValue()));
            }
            case BITAND, BITOR, BITXOR -> {
                if (a instanceof AussomBool x && b instanceof AussomBool y) {
                    return new AussomBool(switch (e.geteType()) {
                        case BITAND -> x.getValue() & y.getValue();
                        case BITOR -> x.getValue() | y.getValue();
                        default -> x.getValue() ^ y.getValue();
                    });
                }
            }
            default -> { }
        }
        if (a instanceof AussomInt x && b instanceof AussomInt y) {
            long l = x.getValue();
            long r = y.getValue();
            if ((e.geteType() == expType.DIVIDE || e.geteType() == expType.MODULUS) && r == 0) {
                throw new aussomException("Division by zero.");
            }
            switch (e.geteType()) {
                case ADD -> { return new AussomInt(l + r); }
                case SUBTRACT -> { return new AussomInt(l - r); }
                case MULTIPLY -> { return new AussomInt(l * r); }
                case DIVIDE -> { return new AussomInt(l / r); }
                case MODULUS -> { return new AussomInt(l % r); }
                case BITAND -> { return new AussomInt(l & r); }
                case BITOR -> { return new AussomInt(l | r); }
                case BITXOR -> { return new AussomInt(l ^ r); }
                default -> { return compare(e, Long.compare(l, r)); }
            }
        }
        if (AussomType.isNumber(a) && AussomType.isNumber(b)) {
            double l = AussomType.toDouble(a);
            double r = AussomType.toDouble(b);
            switch (e.geteType()) {
                case ADD -> { return new AussomDouble(l + r); }
                case SUBTRACT -> { return new AussomDouble(l - r); }
                case MULTIPLY -> { return new AussomDouble(l * r); }
                case DIVIDE -> { return new AussomDouble(l / r); }
                case MODULUS -> { return new AussomDouble(l % r); }
                case LT, GT, LTEQ, GTEQ -> { return compare(e, Double.compare(l, r)); }
                default -> { }
            }
        }
        throw new aussomException("Operator " + e.geteType() + " is not defined for " + typeName(a) + " and " + typeName(b) + ".");
    }

    private static AussomBool compare(astExpression e, int c) {
        return new AussomBool(switch (e.geteType()) {
            case LT -> c < 0;
            case GT -> c > 0;
            case LTEQ -> c <= 0;
            default -> c >= 0;
        });
    }

    /** Condition value: a bool, null is false, an int is true when not 0, anything else true. */
    private static boolean truthy(AussomType v) {
        if (v instanceof AussomBool b) return b.getValue();
        if (v instanceof AussomInt n) return n.getValue() != 0;
        return !(v instanceof AussomNull);
    }

    /** Script type name of a value: null bool int double string list map callback exception or the class name. */
    static String typeName(AussomType v) {
        if (v instanceof AussomObject o) return o.getClassDef().getName();
        return typeName(v.getType());
    }

    /** Script name of a type tag: the tag without its 'c', in lower case (cInt is int). */
    private static String typeName(cType t) {
        return t.name().substring(1).toLowerCase(Locale.ROOT);
    }
}
