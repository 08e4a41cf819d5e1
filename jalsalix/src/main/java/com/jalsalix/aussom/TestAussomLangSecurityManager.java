package com.jalsalix.aussom;

/**
 * Security manager for unit test runs; extends the launcher security manager with mock permissions.
 */
public class TestAussomLangSecurityManager extends AussomLangSecurityManager {
    public TestAussomLangSecurityManager() {
        // Inherits every launcher permission and adds the mock permissions used by tests.
        this.props.put("test.mock.inject", true);
        this.props.put("test.mock.spy", true);
    }

    public void setAllowAussomTestRunner(boolean allowAussomTestRunner) {
        // Not set by the constructor, so it keeps the base default until this is called.
        this.props.put("test.aussom.runner", allowAussomTestRunner);
    }
}
