/*
 * Drives the Java object bridge, headless TestFX and the curses wrappers from Aussom scripts, and
 * most tests only assert an exit code of 0. Every script ends with the shared check method, so a
 * wrong value stops the run with a thrown string. One test builds an Engine directly with a
 * security manager that switches off one key, and expects the failure to surface as an
 * aussomException. The curses test also calls the wrappers from Java, as container code would.
 */
package com.jalsalix.aussom;

import com.aussom.Engine;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.googlecode.lanterna.gui2.AbstractComponent;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.jalsalix.aussom.stdlib.curses.CursesKeyStroke;
import com.jalsalix.aussom.stdlib.curses.CursesLabel;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs scripts that use Java objects (AJI), TestFX and curses through AussomLang.runScript. Each
 * script throws when a value is wrong, which gives exit code 1. The curses objects are also called
 * from Java, as the code that places them in containers and feeds them keys does.
 */
class JavaObjectUiScriptTest extends ScriptTestBase {
    /**
     * Ends with the closing brace of Main, so each script stops after its last method and
     * concatenates this text to finish the class.
     */
    private static final String CHECK =
            "    private check(got, want) { if (got != want) { throw \"got \" + got + \", want \" + want; } }\n}\n";

    /**
     * Writes the program as main.aus and returns the exit code of the run.
     */
    private int run(String program) throws Exception {
        return new AussomLang().setRunningJar(true).runScript(write("main.aus", program));
    }

    @Test
    void createsJavaObjectsAndReachesStaticMembers() throws Exception {
        // StringBuilder starts as ab and each append works on the object returned by the previous
        // call, giving abcd42x, 7 characters. Only a double overload of Math.max can give the
        // expected 2.5 for (2.5, 1).
        assertEquals(0, run("""
                include AussomJavaObject;
                class Main {
                    public main() {
                        sb = new AussomJavaObject("java.lang.StringBuilder", "ab");
                        sb.invoke("append", "cd").invoke("append", 42).invoke("append", 'x');
                        this.check(sb.invoke("toString"), "abcd42x");
                        this.check(sb.invoke("length"), 7);
                        this.check(sb.getName(), "java.lang.StringBuilder");
                        this.check(aji.invokeStatic("java.lang.Math", "max", 3, 7), 7);
                        this.check(aji.invokeStatic("java.lang.Math", "max", 2.5, 1), 2.5);
                        this.check(aji.getStatic("java.lang.Integer", "MAX_VALUE"), 2147483647);
                    }
                """ + CHECK));
    }

    /**
     * The script calls methods on an iterator and on a List.of result. A failing run passes the
     * captured console text as the assertion message.
     */
    @Test
    void callsObjectsOfClassesThatAreNotPublic() throws Exception {
        // ArrayList$Itr and ImmutableCollections$List12 are not public.
        assertEquals(0, run("""
                include AussomJavaObject;
                class Main {
                    public main() {
                        l = new AussomJavaObject("java.util.ArrayList");
                        l.invoke("add", "x");
                        it = l.invoke("iterator");
                        this.check(it.invoke("hasNext"), true);
                        this.check(it.invoke("next"), "x");
                        this.check(aji.invokeStatic("java.util.List", "of", "a", "b").invoke("size"), 2);
                    }
                """ + CHECK), out.toString());
    }

    @Test
    void deniedKeyGivesScriptException() throws Exception {
        // An instance initializer of the anonymous subclass puts aussom.aji.invoke = false into
        // props, turning off that key for this engine.
        Engine eng = new Engine(new AussomLangSecurityManager() { { this.props.put("aussom.aji.invoke", false); } });
        // This bare Engine gets the classpath folder of the stdlib scripts added by hand, so
        // include AussomJavaObject can be found.
        eng.addResourceIncludePath("/com/jalsalix/aussom/stdlib/aus");
        eng.parseFile(write("main.aus", """
                include AussomJavaObject;
                class Main {
                    public main() { new AussomJavaObject("java.lang.StringBuilder").invoke("length"); }
                }
                """));
        // parseFile succeeds. The denial appears only when run reaches the invoke call, and the
        // message carries the key in parentheses.
        aussomException e = assertThrows(aussomException.class, eng::run);
        assertTrue(e.getMessage().contains("(aussom.aji.invoke)"), e.getMessage());
    }

    @Test
    void testfxClicksButtonAndVerifiesLabel() throws Exception {
        // The script method onGo is passed as the button's action. clickOn fires it, so the label
        // with id out must read clicked both through verifyHasText and when looked up and read
        // directly. setHeadless(true) is called before the app is built.
        assertEquals(0, run("""
                include testfx;
                class Main {
                    public label = null;
                    public main() {
                        testfx.setHeadless(true);
                        app = new FxApp();
                        button = new AussomJavaObject("javafx.scene.control.Button", "Go");
                        button.invoke("setId", "go");
                        button.invoke("setOnAction", this.onGo);
                        this.label = new AussomJavaObject("javafx.scene.control.Label", "waiting");
                        this.label.invoke("setId", "out");
                        box = new AussomJavaObject("javafx.scene.layout.VBox");
                        box.invoke("getChildren").invoke("add", button);
                        box.invoke("getChildren").invoke("add", this.label);
                        app.show(new AussomJavaObject("javafx.scene.Scene", box, 200, 100));
                        testfx.setup(app);
                        testfx.clickOn("#go");
                        testfx.verifyHasText("#out", "clicked");
                        this.check(testfx.lookup("#out").invoke("getText"), "clicked");
                        testfx.cleanup();
                        app.close();
                    }
                    public onGo(event) { this.label.invoke("setText", "clicked"); }
                """ + CHECK));
    }

    @Test
    void cursesLabelSetAndRead() throws Exception {
        assertEquals(0, run("""
                include curses;
                class Main {
                    public main() {
                        label = new CursesLabel();
                        label.setText("hello");
                        this.check(label.getText(), "hello");
                    }
                """ + CHECK));
        // The label placed in a container is the one that shows the new text; a special key has no character.
        CursesLabel label = new CursesLabel();
        // The component is obtained before the text changes; the assertion below casts this same
        // reference to Label to read the new text.
        AbstractComponent shown = label.getComponent();
        // Called the way a script call reaches the Java method: null for the first parameter and
        // the arguments as a mutable list of Aussom values.
        label.setText(null, new ArrayList<>(List.of(new AussomString("changed"))));
        assertEquals("changed", ((Label) shown).getText());
        CursesKeyStroke key = new CursesKeyStroke();
        // The KeyStroke is built from a KeyType alone, with no character attached.
        key.init(new KeyStroke(KeyType.ArrowUp));
        assertInstanceOf(AussomNull.class, key.getChar(null, new ArrayList<>()));
    }
}
