package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.Set;

import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.testfx.api.FxAssert;
import org.testfx.api.FxRobot;
import org.testfx.matcher.base.NodeMatchers;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.service.query.EmptyNodeQueryException;

/**
 * Native AussomJavaObject backed class that exposes TestFX functionality
 * to Aussom test scripts. All test-framework calls (lifecycle, interactions,
 * assertions) are routed through this class.
 *
 * Headless mode is controlled by the `testfx.setHeadless` script call, which
 * sets the appropriate JavaFX System properties before `testfx.setup()`.
 * Without that call, FxRobot uses an interactive display.
 *
 * Auto-wired for AussomJavaObject.
 */
public class AussomTestFx {

    /**
     * The robot is static, so every AussomTestFx instance shares it; setup replaces it and cleanup
     * clears it, and every interaction method refuses to run while it is null.
     */
    private static FxRobot robot = null;

    /////////////////////////
    // Configuration
    /////////////////////////

    /**
     * Static. Enables or disables headless mode by setting JavaFX System
     * properties. Must be called before `testfx.setup()`.
     *
     * @param headless Boolean. True => glass headless toolkit. False => interactive.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType setHeadless(Environment e, ArrayList<AussomType> a) {
        // Throws ClassCastException if the script passes anything other than a boolean.
        boolean headless = ((AussomBool) a.get(0)).getValue();
        if (headless) {
            // These properties are read when the toolkit and robot start, so setting them after
            // setup has no effect on a running session.
            System.setProperty("testfx.robot", "glass");
            System.setProperty("glass.platform", "Monocle");
            System.setProperty("monocle.platform", "Headless");
            System.setProperty("prism.order", "sw");
            System.setProperty("prism.text", "t2k");
        } else {
            // Clearing rather than setting to defaults lets setup detect, through a null
            // glass.platform, that no headless mode was chosen.
            System.clearProperty("testfx.robot");
            System.clearProperty("glass.platform");
            System.clearProperty("monocle.platform");
            System.clearProperty("prism.order");
            System.clearProperty("prism.text");
        }
        return new AussomNull();
    }

    /////////////////////////
    // Lifecycle
    /////////////////////////

    /**
     * Static. Initializes the FxRobot target to the given AussomJavaObject
     * which wraps an AussomFxApp.
     *
     * @param fxApp Object. AussomJavaObject wrapping an AussomFxApp.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType setup(Environment e, ArrayList<AussomType> a) throws aussomException {
        // The cast fails before the instanceof check if the argument is not an object at all, so
        // only objects reach the explicit "Expected fxApp object" error.
        AussomObject ao = (AussomObject) a.get(0);
        Object ext = ao.getExternObject();
        if (ext instanceof AussomJavaObject ajo) ext = ajo.getObj();
        if (ext instanceof AussomFxApp) {
            AussomFxApp fxApp = (AussomFxApp)ext;

            // Only set defaults if the user did not explicitly call setHeadless.
            if (System.getProperty("glass.platform") == null) {
                System.setProperty("testfx.robot", "awt");
                System.setProperty("testfx.headless", "false");
            }

            // Calling setup again replaces the robot without releasing keys or buttons held by the
            // previous one; call cleanup first to avoid stuck input.
            robot = new FxRobot();
            robot.targetWindow(fxApp);
            try {
                // The wait is fixed at 500 ms; an interrupt cuts it short and is swallowed without
                // restoring the thread's interrupt flag.
                Thread.sleep(500); // Give window a moment to fully initialize
            } catch (InterruptedException ex) {
            }
        } else {
            throw new aussomException("testfx.setup(): Expected fxApp object.");
        }
        return new AussomNull();
    }

    /**
     * Static. Cleans up input state (keys + mouse) held by the robot.
     *
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType cleanup(Environment e, ArrayList<AussomType> a) {
        if (robot != null) {
            // Empty arrays ask the robot to release every key and button it currently holds, so a
            // test that stops mid-drag or mid-shortcut leaves none pressed.
            robot.release(new KeyCode[0]);
            robot.release(new MouseButton[0]);
            // After this every call except setup, setHeadless and cleanup fails with "Robot not
            // initialized"; calling cleanup twice does nothing.
            robot = null;
        }
        return new AussomNull();
    }

    /////////////////////////
    // Mouse interactions
    /////////////////////////

    /**
     * Static. Clicks on the node matched by the given query.
     *
     * @param query String. A TestFX node query (CSS selector, #id, .class, or node spec).
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType clickOn(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("clickOn");
        String query = ((AussomString) a.get(0)).str();
        try {
            // A query that matches no node surfaces here as an exception and is rewrapped with the
            // method name so the script sees which call failed.
            robot.clickOn(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.clickOn(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Double-clicks on the node matched by the given query.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType doubleClickOn(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("doubleClickOn");
        String query = ((AussomString) a.get(0)).str();
        try {
            robot.doubleClickOn(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.doubleClickOn(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Right-clicks on the node matched by the given query.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType rightClickOn(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("rightClickOn");
        String query = ((AussomString) a.get(0)).str();
        try {
            robot.rightClickOn(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.rightClickOn(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Moves the mouse cursor to the node matched by the given query
     * without clicking.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType moveTo(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("moveTo");
        String query = ((AussomString) a.get(0)).str();
        try {
            robot.moveTo(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.moveTo(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Moves the mouse cursor by the given delta from its current position.
     *
     * @param x Float. X-axis delta in pixels.
     * @param y Float. Y-axis delta in pixels.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType moveBy(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("moveBy");
        // Both arguments must be doubles; an integer literal such as 10 fails the cast, so scripts
        // must pass 10.0.
        double x = ((AussomDouble) a.get(0)).getValue();
        double y = ((AussomDouble) a.get(1)).getValue();
        try {
            robot.moveBy(x, y);
        } catch (Exception ex) {
            throw new aussomException("testfx.moveBy(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Presses (and holds) the primary mouse button over the node
     * matched by the given query. Release with `testfx.dropTo()`.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType drag(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("drag");
        String query = ((AussomString) a.get(0)).str();
        try {
            // The button stays held until dropTo or cleanup; other interactions in between run
            // with the button down.
            robot.drag(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.drag(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Releases the primary mouse button over the node matched by
     * the given query (completing a drag gesture).
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType dropTo(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("dropTo");
        String query = ((AussomString) a.get(0)).str();
        try {
            robot.dropTo(query);
        } catch (Exception ex) {
            throw new aussomException("testfx.dropTo(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Scrolls upward by the given number of clicks.
     *
     * @param amount Int. Number of scroll clicks.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType scrollUp(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("scrollUp");
        // The 64-bit script integer is narrowed to int, so values beyond the int range wrap
        // around.
        int amount = (int) ((AussomInt) a.get(0)).getValue();
        try {
            robot.scroll(amount, VerticalDirection.UP);
        } catch (Exception ex) {
            throw new aussomException("testfx.scrollUp(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Scrolls downward by the given number of clicks.
     *
     * @param amount Int. Number of scroll clicks.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType scrollDown(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("scrollDown");
        int amount = (int) ((AussomInt) a.get(0)).getValue();
        try {
            robot.scroll(amount, VerticalDirection.DOWN);
        } catch (Exception ex) {
            throw new aussomException("testfx.scrollDown(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /////////////////////////
    // Keyboard interactions
    /////////////////////////

    /**
     * Static. Writes the given text by keyboard.
     *
     * @param text String. The text to type.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType write(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("write");
        String text = ((AussomString) a.get(0)).str();
        try {
            robot.write(text);
        } catch (Exception ex) {
            // Some robot failures carry no message; falling back to the class name keeps the
            // script error from ending in "null".
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ex.getClass().getName();
            }
            throw new aussomException("testfx.write(): " + msg);
        }
        return new AussomNull();
    }

    /**
     * Static. Fires a keyboard shortcut combination. Pass key names separated
     * by '+' using Java KeyCode names (case-insensitive). For example:
     * "ESCAPE", "ENTER", "CONTROL+S", "ALT+F4", "DELETE".
     *
     * @param combo String. KeyCode name or '+' separated combination of KeyCode names.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType push(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("push");
        String combo = ((AussomString) a.get(0)).str();
        try {
            // "CONTROL+S" splits into ["CONTROL", "S"]; each part is trimmed and upper-cased so
            // "ctrl + s" style spacing and case are tolerated, but names must still be exact
            // KeyCode constants.
            String[] parts = combo.split("\\+");
            KeyCode[] codes = new KeyCode[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // An unknown name throws IllegalArgumentException, which the first catch reports
                // together with the whole combo string.
                codes[i] = KeyCode.valueOf(parts[i].trim().toUpperCase());
            }
            robot.push(codes);
        } catch (IllegalArgumentException ex) {
            throw new aussomException("testfx.push(): Invalid key code in '" + combo + "'. " + ex.getMessage());
        } catch (Exception ex) {
            throw new aussomException("testfx.push(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Erases the given number of characters.
     * Typically used to clear a text field before writing new content.
     *
     * @param count Int. Number of characters to erase.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType eraseText(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("eraseText");
        int count = (int) ((AussomInt) a.get(0)).getValue();
        try {
            robot.eraseText(count);
        } catch (Exception ex) {
            throw new aussomException("testfx.eraseText(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /////////////////////////
    // Node lookup
    /////////////////////////

    /**
     * Static. Looks up a single node matching the given query and returns it
     * as an AussomJavaObject wrapping a javafx.scene.Node. Throws if not found.
     * Use this for advanced work; otherwise prefer testfx.exists() for condition checks.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable. AussomJavaObject wrapping a javafx.scene.Node.
     */
    public AussomType lookup(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("lookup");
        String query = ((AussomString) a.get(0)).str();
        try {
            // query() throws EmptyNodeQueryException when nothing matches; when several match,
            // only one of them is returned.
            Node node = robot.lookup(query).query();
            // Each node is wrapped in a fresh engine-created AussomJavaObject so the script can
            // call Java methods on it; the name records the concrete node class.
            AussomObject ao = e.getEngine().instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(node);
            ajo.setName(node.getClass().getName());
            return ao;
        } catch (EmptyNodeQueryException ex) {
            throw new aussomException("testfx.lookup(): No node found for query '" + query + "'.");
        } catch (Exception ex) {
            throw new aussomException("testfx.lookup(): " + ex.getMessage());
        }
    }

    /**
     * Static. Returns a list of AussomJavaObject nodes matching the given query.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable. AussomList of AussomJavaObject-wrapped Nodes.
     */
    public AussomType lookupAll(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("lookupAll");
        String query = ((AussomString) a.get(0)).str();
        try {
            // An empty result gives an empty list rather than an error, unlike lookup.
            Set<Node> nodes = robot.lookup(query).queryAll();
            AussomList list = new AussomList();
            for (Node node : nodes) {
                AussomObject ao = e.getEngine().instantiateObject("AussomJavaObject");
                AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
                ajo.setObj(node);
                ajo.setName(node.getClass().getName());
                list.add(ao);
            }
            return list;
        } catch (Exception ex) {
            throw new aussomException("testfx.lookupAll(): " + ex.getMessage());
        }
    }

    /**
     * Static. Returns true if at least one node matching the given query exists
     * in the scene graph; false otherwise.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable. Boolean.
     */
    public AussomType exists(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("exists");
        String query = ((AussomString) a.get(0)).str();
        try {
            // Any failure, including a malformed query, is reported as false rather than an error,
            // so a typo in the query reads as "does not exist".
            Set<Node> nodes = robot.lookup(query).queryAll();
            return new AussomBool(!nodes.isEmpty());
        } catch (Exception ex) {
            return new AussomBool(false);
        }
    }

    /////////////////////////
    // Assertions
    /////////////////////////

    /**
     * Static. Asserts that the node matching the given query is visible.
     * Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyVisible(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyVisible");
        String query = ((AussomString) a.get(0)).str();
        try {
            // FxAssert resolves the query itself rather than through the static robot; the robot
            // check above only enforces that setup ran.
            FxAssert.verifyThat(query, NodeMatchers.isVisible());
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyVisible(): Assertion failed for '" + query + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that the node matching the given query is invisible.
     * Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyInvisible(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyInvisible");
        String query = ((AussomString) a.get(0)).str();
        try {
            FxAssert.verifyThat(query, NodeMatchers.isInvisible());
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyInvisible(): Assertion failed for '" + query + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that the node matching the given query is enabled.
     * Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyEnabled(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyEnabled");
        String query = ((AussomString) a.get(0)).str();
        try {
            FxAssert.verifyThat(query, NodeMatchers.isEnabled());
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyEnabled(): Assertion failed for '" + query + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that the node matching the given query is disabled.
     * Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyDisabled(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyDisabled");
        String query = ((AussomString) a.get(0)).str();
        try {
            FxAssert.verifyThat(query, NodeMatchers.isDisabled());
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyDisabled(): Assertion failed for '" + query + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that the node matching the given query has the given text.
     * Uses LabeledMatchers.hasText(). Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param text String. Expected text.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyHasText(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyHasText");
        String query = ((AussomString) a.get(0)).str();
        String text  = ((AussomString) a.get(1)).str();
        try {
            // hasText only applies to Labeled nodes; matching a node of another type makes the
            // assertion fail.
            FxAssert.verifyThat(query, LabeledMatchers.hasText(text));
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyHasText(): Assertion failed for '" + query + "' with text '" + text + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that one or more nodes match the given query.
     * Throws aussomException if none exist.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyExists(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyExists");
        String query = ((AussomString) a.get(0)).str();
        try {
            Set<Node> nodes = robot.lookup(query).queryAll();
            if (nodes.isEmpty()) {
                throw new aussomException("testfx.verifyExists(): No node found for query '" + query + "'.");
            }
        } catch (aussomException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new aussomException("testfx.verifyExists(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that no nodes match the given query.
     * Throws aussomException if any node is found.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyNotExists(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyNotExists");
        String query = ((AussomString) a.get(0)).str();
        try {
            Set<Node> nodes = robot.lookup(query).queryAll();
            if (!nodes.isEmpty()) {
                throw new aussomException("testfx.verifyNotExists(): Node found for query '" + query + "' but expected none.");
            }
        } catch (aussomException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new aussomException("testfx.verifyNotExists(): " + ex.getMessage());
        }
        return new AussomNull();
    }

    /**
     * Static. Asserts that the node matching the given query currently has
     * focus. Throws aussomException on failure.
     *
     * @param query String. A TestFX node query.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType verifyFocused(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("verifyFocused");
        String query = ((AussomString) a.get(0)).str();
        try {
            FxAssert.verifyThat(query, NodeMatchers.isFocused());
        } catch (java.lang.AssertionError | Exception ex) {
            throw new aussomException("testfx.verifyFocused(): Assertion failed for '" + query + "'. " + ex.getMessage());
        }
        return new AussomNull();
    }

    /////////////////////////
    // Utility
    /////////////////////////

    /**
     * Static. Sleeps the calling thread for the given number of milliseconds.
     *
     * @param ms Int. Milliseconds.
     * @param e Environment
     * @return aussom variable.
     */
    public AussomType sleep(Environment e, ArrayList<AussomType> a) throws aussomException {
        ensureRobot("sleep");
        int ms = (int) ((AussomInt) a.get(0)).getValue();
        // Requires setup even though only the wait is needed, because the sleep goes through the
        // robot.
        robot.sleep(ms);
        return new AussomNull();
    }

    /////////////////////////
    // Helpers
    /////////////////////////

    private void ensureRobot(String methodName) throws aussomException {
        if (robot == null) {
            throw new aussomException("testfx." + methodName + "(): Robot not initialized. Call testfx.setup() first.");
        }
    }

}
