/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.Interpreter;
import com.aussom.SecurityManagerInt;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine that runs the unit tests of parsed classes. A class marked @Test is a test class; in it
 * a function marked @Test is a test, @Skip skips it, @Timeout(ms) and @Tags("a", ...) set its
 * timeout and tags, and @Before / @After mark the functions run once before / after all tests.
 */
public class UnitTestRunner extends Engine {
    private final String name;
    private Set<String> includeTags = new LinkedHashSet<>();
    private Set<String> excludeTags = new LinkedHashSet<>();
    private final List<UnitTestClass> testClasses = new ArrayList<>();

    /**
     * @param sm Security manager.
     * @param name The test file.
     * @param description What the run is, e.g. "Run unit tests".
     */
    public UnitTestRunner(SecurityManagerInt sm, String name, String description) throws Exception {
        super(sm);
        this.name = name;
    }

    /** Only tests with one of these tags run. */
    public void setIncludeTags(Set<String> tags) throws aussomException {
        this.includeTags = tags;
    }

    /** Tests with one of these tags are skipped. */
    public void setExcludeTags(Set<String> tags) throws aussomException {
        this.excludeTags = tags;
    }

    /** Collects the test classes of every parsed class, includes too. */
    public void loadAllTestClasses() throws aussomException {
        for (astClass c : getClasses().values()) addTestClass(c);
    }

    /** Collects the test classes of the named file. */
    public void loadTestClasses(String fileName) throws aussomException {
        File want = new File(fileName).getAbsoluteFile();
        for (astClass c : getClasses().values()) {
            if (c.getFileName() != null && new File(c.getFileName()).getAbsoluteFile().equals(want)) addTestClass(c);
        }
    }

    private void addTestClass(astClass c) {
        if (!c.getAnnotations().containsKey("Test")) return;
        UnitTestClass tc = new UnitTestClass(c.getName());
        for (astFunctDef f : c.getAllFunctions()) {
            Map<String, List<String>> an = f.getAnnotations();
            if (an.containsKey("Before")) tc.setBeforeFunctionName(f.getName());
            if (an.containsKey("After")) tc.setAfterFunctionName(f.getName());
            if (an.containsKey("Test") || an.containsKey("Skip")) {
                List<String> to = an.getOrDefault("Timeout", List.of());
                long timeout = to.isEmpty() ? 0 : Long.parseLong(to.get(0));
                Set<String> tags = new LinkedHashSet<>(an.getOrDefault("Tags", List.of()));
                tc.getTests().add(new UnitTest(c.getName(), f.getName(), an.containsKey("Skip"), timeout, tags));
            }
        }
        this.testClasses.add(tc);
    }

    /**
     * Runs every loaded test class and prints the totals.
     * @return 0 when all tests passed, 1 otherwise.
     */
    public int runTests() throws aussomException {
        UnitTestResult sum = new UnitTestResult();
        boolean error = false;
        for (UnitTestClass tc : this.testClasses) {
            console.get().info(tc.getClassName());
            try {
                UnitTestResult r = runClass(tc);
                sum.total += r.total;
                sum.passed += r.passed;
                sum.failed += r.failed;
                sum.skipped += r.skipped;
            } catch (aussomException e) {
                console.get().err(e.getAussomStackTrace());
                error = true;
            }
        }
        console.get().info("Tests of " + this.name + ": " + sum.total + " total, " + sum.passed + " passed, "
                + sum.failed + " failed, " + sum.skipped + " skipped.");
        return (error || sum.failed > 0) ? 1 : 0;
    }

    /** Runs one test class: the before function, each test, then the after function. */
    public UnitTestResult runClass(UnitTestClass tc) throws aussomException {
        UnitTestResult result = new UnitTestResult();
        newMainCallstack();
        Environment env = new Environment(this);
        AussomObject obj = Interpreter.instantiate(env, getClassByName(tc.getClassName()), new ArrayList<>());
        env.setClassInstance(obj);
        env.setCurObj(obj);
        if (!tc.getBeforeFunctionName().equals("")) runFunction(tc, env, obj.getClassDef(), tc.getBeforeFunctionName());
        for (UnitTest t : tc.getTests()) {
            result.total++;
            if (t.getSkip() || !shouldRun(t)) {
                result.skipped++;
                console.get().info(t.getTestDisplayString() + "SKIPPED");
                continue;
            }
            try {
                runFunction(tc, env, obj.getClassDef(), t.getFunctionName());
                result.passed++;
                console.get().info(t.getTestDisplayString() + "PASSED");
            } catch (aussomException e) {
                result.failed++;
                console.get().info(t.getTestDisplayString() + "FAILED\n" + e.getMessage());
            }
        }
        if (!tc.getAfterFunctionName().equals("")) runFunction(tc, env, obj.getClassDef(), tc.getAfterFunctionName());
        return result;
    }

    /** False when the test's tags miss the include tags or hit an exclude tag. */
    protected boolean shouldRun(UnitTest t) {
        if (!this.includeTags.isEmpty() && Collections.disjoint(this.includeTags, t.getTags())) return false;
        return Collections.disjoint(this.excludeTags, t.getTags());
    }

    /**
     * Calls a function without arguments on the test instance held in env.
     * @return 0 when it returned normally.
     * @throws aussomException When it raised an error; the message is the failure text.
     */
    protected int runFunction(UnitTestClass tc, Environment env, astClass cls, String fnName) throws aussomException {
        AussomType ret = Interpreter.callFunction(env, env.getClassInstance(), fnName, new AussomList().getValue(), false);
        return ret.isEx() ? 1 : 0;
    }
}
