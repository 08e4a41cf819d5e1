/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import java.util.Set;

/**
 * One test function (marked @Test; @Skip, @Timeout(ms) and @Tags(...) may go with it).
 */
public class UnitTest {
    private final String className;
    private final String functionName;
    private final boolean skip;
    private final long timeoutMs;
    private final Set<String> tags;

    public UnitTest(String className, String functionName, boolean skip, long timeoutMs, Set<String> tags) {
        this.className = className;
        this.functionName = functionName;
        this.skip = skip;
        this.timeoutMs = timeoutMs;
        this.tags = tags;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public boolean getSkip() {
        return this.skip;
    }

    /** Timeout in ms; 0 or less means none. */
    public long getTimeoutMs() {
        return this.timeoutMs;
    }

    public Set<String> getTags() {
        return this.tags;
    }

    /** Prefix of the result line; PASSED, FAILED or SKIPPED is appended. */
    public String getTestDisplayString() {
        return "  " + this.className + "." + this.functionName + " ... ";
    }
}
