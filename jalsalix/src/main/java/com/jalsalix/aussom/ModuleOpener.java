package com.jalsalix.aussom;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Opens every boot-layer module package to this class loader's unnamed module so deep
 * reflection in third-party libraries does not surface illegal-access warnings on stderr.
 * <p>
 * Implementation: the public {@code Module.addOpens} only works for packages already
 * opened to the caller by the target module. This goes through
 * {@code jdk.internal.module.Modules.addOpens} instead, which requires the
 * {@code --add-opens=java.base/jdk.internal.module=ALL-UNNAMED} flag in the launcher's
 * JVM options.
 */
public final class ModuleOpener {

    /**
     * Volatile so the unlocked first check sees a true written by another thread.
     */
    private static volatile boolean done = false;

    private ModuleOpener() {
        // static only
    }

    /**
     * Idempotent. Opens every package of every boot-layer module to the unnamed module
     * via the internal {@code jdk.internal.module.Modules.addOpens}. Safe to call
     * from main().
     */
    public static void openAllToUnnamed() {
        // Fast path without locking; the second check under the lock keeps the open loop running
        // once.
        if (done) {
            return;
        }
        synchronized (ModuleOpener.class) {
            if (done) {
                return;
            }
            try {
                Class<?> modulesClass = Class.forName("jdk.internal.module.Modules");
                Method addOpens =
                        modulesClass.getDeclaredMethod("addOpens", Module.class, String.class, Module.class);
                // Fails unless the JVM was started with the add-opens flag for
                // jdk.internal.module.
                addOpens.setAccessible(true);
                // Static method, so the receiver is null; the target is this loader's unnamed module.
                Module unnamed = ModuleOpener.class.getClassLoader().getUnnamedModule();
                // Only modules in the boot layer are opened; modules loaded later in other layers
                // are not covered.
                Set<Module> modules = ModuleLayer.boot().modules();
                for (Module src : modules) {
                    for (String pkg : src.getPackages()) {
                        addOpens.invoke(null, src, pkg, unnamed);
                    }
                }
                // Set only after every package is opened; a failure leaves it false, so the next
                // call tries again.
                done = true;
            } catch (Throwable t) {
                // Catches Throwable, so reflection and access errors are all rethrown unchecked
                // with the flag hint.
                throw new RuntimeException(
                        "ModuleOpener.openAllToUnnamed() failed. Ensure the launcher supplies"
                        + " --add-opens=java.base/jdk.internal.module=ALL-UNNAMED in its JVM options.",
                        t);
            }
        }
    }
}
