/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import java.util.ArrayList;
import java.util.List;

/**
 * A test class (marked @Test) with its tests and its @Before / @After functions.
 */
public class UnitTestClass {
    private final String className;
    private String beforeFunctionName = "";
    private String afterFunctionName = "";
    private final List<UnitTest> tests = new ArrayList<>();

    public UnitTestClass(String className) {
        this.className = className;
    }

    public String getClassName() {
        return this.className;
    }

    /** The function run once before all tests, or "". */
    public String getBeforeFunctionName() {
        return this.beforeFunctionName;
    }

    public void setBeforeFunctionName(String name) {
        this.beforeFunctionName = name;
    }

    /** The function run once after all tests, or "". */
    public String getAfterFunctionName() {
        return this.afterFunctionName;
    }

    public void setAfterFunctionName(String name) {
        this.afterFunctionName = name;
    }

    public List<UnitTest> getTests() {
        return this.tests;
    }
}
