// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.actionSystem;

/**
 * A typed key of the data an action event carries.
 */
public final class DataKey<T> {

    private DataKey() {
    }

    /**
     * The name is ignored and each call makes a new key, so two keys made with one name differ,
     * unlike the platform, which gives one key per name.
     */
    public static <T> DataKey<T> create(String name) {
        return new DataKey<>();
    }
}
