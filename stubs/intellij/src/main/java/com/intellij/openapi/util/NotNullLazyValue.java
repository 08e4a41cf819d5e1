// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

import java.util.function.Supplier;

/**
 * A value computed on first use and kept.
 */
public final class NotNullLazyValue<T> {

    private final Supplier<T> supplier;
    private T value;

    private NotNullLazyValue(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> NotNullLazyValue<T> createValue(Supplier<T> supplier) {
        return new NotNullLazyValue<>(supplier);
    }

    public synchronized T getValue() {
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
