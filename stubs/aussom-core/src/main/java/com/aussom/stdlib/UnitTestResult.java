/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

/**
 * Counts of one test class run; total = passed + failed + skipped.
 */
public class UnitTestResult {
    public int total = 0;
    public int passed = 0;
    public int failed = 0;
    public int skipped = 0;

    public UnitTestResult() { }
}
