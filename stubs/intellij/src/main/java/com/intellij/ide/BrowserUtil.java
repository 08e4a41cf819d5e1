// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ide;

import hostexample.User;

/**
 * Opens a web page in the user's browser.
 */
public final class BrowserUtil {

    private BrowserUtil() {
    }

    public static void browse(String url) {
        User.browse(url);
    }
}
