// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lang;

/**
 * A language the host knows, by id.
 */
public class Language {

    private final String id;

    protected Language(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
