/*
 * Checks that the generated module's hello method returns its fixed greeting, calling it directly
 * with a null environment and an empty argument list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aussom.types.AussomString;
import ${package}.${javaModule};

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Unit tests of the Java side of ${name}. */
class Tests {
    @Test
    void helloGreets() {
        AussomString s = (AussomString) new ${javaModule}().hello(null, new ArrayList<>());
        assertEquals("hello from ${name}", s.str());
    }
}
