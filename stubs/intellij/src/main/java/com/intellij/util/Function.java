// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.util;

/**
 * A function from one value to another.
 */
public interface Function<Param, Result> {
    Result fun(Param param);
}
