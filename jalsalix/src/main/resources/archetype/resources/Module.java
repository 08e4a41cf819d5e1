package ${package};

import com.aussom.Environment;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Java side of the ${name} package. An Aussom class binds it with
 * {@code extern class ${javaModule}Java "${package}.${javaModule}" { public extern hello(); }};
 * each extern function calls the method of the same name here.
 */
public class ${javaModule} {
    /** Extern classes need a public no-argument constructor. */
    public ${javaModule}() { }

    /** Returns a greeting; called by the extern function hello(). */
    public AussomType hello(Environment env, ArrayList<AussomType> args) {
        // Tests.java asserts this exact text, built from the same ${name}, so the two must change
        // together.
        return new AussomString("hello from ${name}");
    }
}
