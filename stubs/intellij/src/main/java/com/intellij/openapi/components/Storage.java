// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A file a component's state is stored in.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
    String value() default "";
}
