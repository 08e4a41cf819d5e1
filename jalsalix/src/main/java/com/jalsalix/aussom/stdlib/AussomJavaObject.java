package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomClassLoader;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Aussom Java Interface (AJI): the extern object of the script class AussomJavaObject, which wraps
 * one Java object, and of the static script class aji, which reaches static members and loads jars.
 * Each job needs its permission: aussom.aji.object.create, aussom.aji.invoke, aussom.aji.getmember,
 * aussom.aji.setmember, aussom.aji.static.invoke, aussom.aji.static.getmember,
 * aussom.aji.static.setmember and aussom.app.loadjar.
 *
 * Arguments become Java null, Boolean, Long, Double or String, narrowed to the parameter type
 * (int, float, char, ...); a wrapped Java object is passed as itself and a callback as a proxy of an
 * interface parameter. Of the public overloads with the argument count, the one whose parameters fit
 * best is called. Results come back the same way; any other Java object comes back wrapped in a new
 * AussomJavaObject.
 */
public class AussomJavaObject {
    private Object obj = null;
    private String name = null;

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /** The wrapped Java object, or null. */
    public Object getObj() {
        return this.obj;
    }

    /** Sets the Java class name of the wrapped object. */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates the wrapped object. Called by the AussomJavaObject(className, ...) constructor.
     *
     * @param className String. Java class name.
     * @param args List. Constructor arguments.
     * @return The class instance.
     */
    public AussomType newObject(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "AussomJavaObject()";
        check(env, "aussom.aji.object.create", where);
        Class<?> cls = load(str(args, 0), where);
        // Constructors report the class's binary name, which equals cls.getName(), so all of them
        // pass call's name filter.
        setObj(call(cls.getConstructors(), cls.getName(), null, toJava(((AussomList) args.get(1)).getValue()), where));
        setName(cls.getName());
        return env.getClassInstance();
    }

    /**
     * Calls a public method of the wrapped object.
     *
     * @param method String. Method name, followed by its arguments.
     * @return The converted result.
     */
    public AussomType invoke(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "AussomJavaObject.invoke()";
        check(env, "aussom.aji.invoke", where);
        Object[] jargs = toJava(args.subList(1, args.size()));
        return toAussom(env, call(this.obj.getClass().getMethods(), str(args, 0), this.obj, jargs, where));
    }

    /**
     * @param field String. Public field name of the wrapped object.
     * @return The converted field value.
     */
    public AussomType get(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "AussomJavaObject.get()";
        check(env, "aussom.aji.getmember", where);
        return getField(env, this.obj.getClass(), this.obj, str(args, 0), where);
    }

    /**
     * @param field String. Public field name of the wrapped object.
     * @param value The value to set.
     * @return The class instance.
     */
    public AussomType set(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "AussomJavaObject.set()";
        check(env, "aussom.aji.setmember", where);
        setField(this.obj.getClass(), this.obj, str(args, 0), args.get(1), where);
        return env.getClassInstance();
    }

    /** @return String. The Java class name of the wrapped object. */
    public AussomType getName(Environment env, ArrayList<AussomType> args) {
        return this.name == null ? new AussomNull() : new AussomString(this.name);
    }

    /**
     * Static. Calls a public static method.
     *
     * @param className String. Java class name.
     * @param method String. Method name, followed by its arguments.
     * @return The converted result.
     */
    public AussomType invokeStatic(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "aji.invokeStatic()";
        check(env, "aussom.aji.static.invoke", where);
        Class<?> cls = load(str(args, 0), where);
        return toAussom(env, call(cls.getMethods(), str(args, 1), null, toJava(args.subList(2, args.size())), where));
    }

    /**
     * Static.
     *
     * @param className String. Java class name.
     * @param field String. Public static field name.
     * @return The converted field value.
     */
    public AussomType getStatic(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "aji.getStatic()";
        check(env, "aussom.aji.static.getmember", where);
        return getField(env, load(str(args, 0), where), null, str(args, 1), where);
    }

    /**
     * Static.
     *
     * @param className String. Java class name.
     * @param field String. Public static field name.
     * @param value The value to set.
     * @return null.
     */
    public AussomType setStatic(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "aji.setStatic()";
        check(env, "aussom.aji.static.setmember", where);
        setField(load(str(args, 0), where), null, str(args, 1), args.get(2), where);
        return new AussomNull();
    }

    /**
     * Static. Adds a jar (or class folder) to the system AussomClassLoader, whose classes AJI
     * and extern classes can then load.
     *
     * @param path String. Jar path.
     * @return null.
     */
    public AussomType loadJar(Environment env, ArrayList<AussomType> args) throws aussomException {
        String where = "aji.loadJar()";
        check(env, "aussom.app.loadjar", where);
        try {
            AussomClassLoader.getSystemAussomClassLoader().addJar(str(args, 0));
        } catch (IllegalStateException | MalformedURLException e) {
            throw new aussomException(where + ": " + e.getMessage());
        }
        return new AussomNull();
    }

    /////////////////////////
    // Helpers
    /////////////////////////

    private static void check(Environment env, String key, String where) throws aussomException {
        if (!env.getEngine().allowed(key)) {
            throw new aussomException(where + ": Not allowed by the security manager (" + key + ").");
        }
    }

    private static String str(List<AussomType> args, int i) {
        return ((AussomString) args.get(i)).getValue();
    }

    /** Loads a class through the system class loader, which sees the jars loadJar added. */
    private static Class<?> load(String className, String where) throws aussomException {
        try {
            // Initializing the class runs its static initializers at load time.
            return Class.forName(className, true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            throw new aussomException(where + ": Java class '" + className + "' not found.");
        }
    }

    /**
     * Calls the best fitting method (static ones only when target is null) or constructor named
     * name with the arguments.
     */
    private static Object call(Executable[] cands, String name, Object target, Object[] args, String where) throws aussomException {
        Executable best = null;
        int bestCost = Integer.MAX_VALUE;
        for (Executable x : cands) {
            // Arity must match exactly, so a varargs parameter counts as one argument and needs
            // its array passed whole. With a null target only static methods qualify; constructors
            // always pass this test.
            if (!x.getName().equals(name) || x.getParameterCount() != args.length
                    || (target == null && x instanceof Method && !Modifier.isStatic(x.getModifiers()))) continue;
            int total = 0;
            for (int i = 0; i < args.length && total >= 0; i++) {
                int c = cost(args[i], x.getParameterTypes()[i]);
                total = c < 0 ? -1 : total + c;
            }
            // Strict < keeps the first of equally cheap candidates, in the order getMethods or
            // getConstructors returned them.
            if (total >= 0 && total < bestCost) {
                best = x;
                bestCost = total;
            }
        }
        if (best == null) {
            throw new aussomException(where + ": No public " + name + " takes these " + args.length + " argument(s).");
        }
        for (int i = 0; i < args.length; i++) args[i] = coerce(args[i], best.getParameterTypes()[i]);
        // A public member of a class that is not public (an iterator, List.of, ...) can only be
        // called once made accessible, which the module opening in AussomLang allows.
        best.trySetAccessible();
        try {
            return best instanceof Method m ? m.invoke(target, args) : ((Constructor<?>) best).newInstance(args);
        } catch (InvocationTargetException e) {
            // Unwraps the target exception so the script sees what the Java code threw, kept as
            // the cause.
            throw new aussomException(where + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new aussomException(where + ": " + e, e);
        }
    }

    private static AussomType getField(Environment env, Class<?> cls, Object target, String field, String where) throws aussomException {
        try {
            Field f = cls.getField(field);
            f.trySetAccessible();
            return toAussom(env, f.get(target));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new aussomException(where + ": Can't read field '" + field + "' of " + cls.getName() + ": " + e);
        }
    }

    private static void setField(Class<?> cls, Object target, String field, AussomType value, String where) throws aussomException {
        try {
            Field f = cls.getField(field);
            // A final field or a value of the wrong type throws here and becomes the error below.
            f.set(target, coerce(toJava(value), f.getType()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new aussomException(where + ": Can't set field '" + field + "' of " + cls.getName() + ": " + e);
        }
    }

    private static Object[] toJava(List<AussomType> vals) {
        Object[] ret = new Object[vals.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = toJava(vals.get(i));
        return ret;
    }

    /** An Aussom value as a Java value; callbacks, lists and maps stay as they are. */
    private static Object toJava(AussomType v) {
        return switch (v) {
            case AussomNull n -> null;
            case AussomBool b -> b.getValue();
            case AussomInt i -> i.getValue();
            case AussomDouble d -> d.getValue();
            case AussomString s -> s.getValue();
            // A wrapped Java object is unwrapped so Java code receives the object itself; other
            // extern objects go through as they are.
            case AussomObject o -> o.getExternObject() instanceof AussomJavaObject j ? j.obj : o.getExternObject();
            // Lists, maps and callbacks stay Aussom types, so they fit only parameters whose type
            // accepts them.
            default -> v;
        };
    }

    /** A Java value as an Aussom value; other objects are wrapped in a new AussomJavaObject. */
    private static AussomType toAussom(Environment env, Object o) throws aussomException {
        if (o == null) return new AussomNull();
        if (o instanceof AussomType t) return t;
        if (o instanceof Boolean b) return new AussomBool(b);
        // Float is widened to double and Character becomes a one-letter string; other numbers,
        // such as BigDecimal, get wrapped.
        if (o instanceof Double || o instanceof Float) return new AussomDouble(((Number) o).doubleValue());
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return new AussomInt(((Number) o).longValue());
        }
        if (o instanceof String || o instanceof Character) return new AussomString(o.toString());
        // Arrays and every other object land here; the fresh wrapper gets the object set directly.
        AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
        ajo.setObj(o);
        ajo.setName(o.getClass().getName());
        return ao;
    }

    /**
     * How well a Java argument fits a parameter type: 0 exactly, higher the looser (numbers
     * narrowed, a super class, an interface), -1 not at all.
     */
    private static int cost(Object v, Class<?> t) {
        // Null fits any reference type at cost 1 but never a primitive.
        if (v == null) return t.isPrimitive() ? -1 : 1;
        // Maps a primitive type to its wrapper, e.g. int to Integer; reference types come back
        // unchanged.
        Class<?> w = MethodType.methodType(t).wrap().returnType();
        if (v instanceof Long) {
            // A script integer fits long at cost 0, int 1, short 2, byte 3, double 4 and float 5,
            // so f(long) beats f(int), which beats f(double). There is no range check: coerce
            // keeps the low bits, so 300 sent to a byte parameter becomes 44.
            int c = List.of(Long.class, Integer.class, Short.class, Byte.class, Double.class, Float.class).indexOf(w);
            if (c >= 0) return c;
        }
        // A script double fits double at cost 0, float at 1, and never an integer type.
        if (v instanceof Double && (w == Double.class || w == Float.class)) return w == Double.class ? 0 : 1;
        // Cost 5 makes a String overload (cost 0) win over a char one for one-letter text.
        if (v instanceof String s && w == Character.class) return s.length() == 1 ? 5 : -1;
        // A callback fits any interface at all; for an interface with several methods, the
        // callback answers every one of them.
        if (v instanceof AussomCallback) return t.isInterface() ? 1 : -1;
        // Primitive parameters take only their own wrapper here, e.g. a Boolean for boolean.
        if (t.isPrimitive()) return w.isInstance(v) ? 0 : -1;
        if (!t.isInstance(v)) return -1;
        int n = 0;
        // Cost is the superclass distance, so a String costs 1 for an Object parameter. Interfaces
        // are not on this chain, so a String for CharSequence costs 20.
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass(), n++) {
            if (c == t) return n;
        }
        return 20;
    }

    /** The argument converted to the parameter type that cost accepted. */
    private static Object coerce(Object v, Class<?> t) {
        Class<?> w = MethodType.methodType(t).wrap().returnType();
        if (v instanceof Number n) {
            if (w == Integer.class) return n.intValue();
            if (w == Short.class) return n.shortValue();
            if (w == Byte.class) return n.byteValue();
            if (w == Float.class) return n.floatValue();
            if (w == Double.class) return n.doubleValue();
        }
        if (v instanceof String s && w == Character.class) return s.charAt(0);
        if (v instanceof AussomCallback cb && t.isInterface()) return proxy(cb, t);
        return v;
    }

    /**
     * The callback as an implementation of the interface: each interface method calls it with
     * the converted arguments, on the calling thread, in a copy of the callback's environment.
     */
    private static Object proxy(AussomCallback cb, Class<?> iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (p, m, a) -> {
            // Object methods are answered without running the callback: equals and hashCode by
            // identity, toString from the callback's text.
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> p == a[0];
                    case "hashCode" -> System.identityHashCode(p);
                    default -> cb.getValueString();
                };
            }
            // A fresh clone is made per call, on whichever Java thread calls the proxy, so
            // concurrent calls do not share one environment.
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomList l = new AussomList();
            for (Object o : a == null ? new Object[0] : a) l.add(toAussom(env, o));
            AussomType r = cb.call(env, l);
            // An unchecked exception passes through the proxy unchanged, so the Java caller sees
            // this IllegalStateException with the script's message.
            if (r.isEx()) throw new IllegalStateException(((AussomException) r).getText());
            // Void methods drop the callback's result; others get it converted like an argument,
            // so an Aussom int returned for an int method becomes Integer.
            return m.getReturnType() == void.class ? null : coerce(toJava(r), m.getReturnType());
        });
    }
}
