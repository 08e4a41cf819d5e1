/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import com.aussom.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide table of the Lang includes: include file name ("lang.aus") to source. The core
 * puts its own files from /com/aussom/stdlib/aus/; the runtime may add more.
 */
public class Lang {
    /** The core files loaded by Engine.loadUniverseClasses(). */
    public static final List<String> UNIVERSE = List.of("lang.aus", "buffer.aus", "date.aus");

    private static final Lang instance = new Lang();

    private final Map<String, String> langIncludes = Collections.synchronizedMap(new LinkedHashMap<>());

    private Lang() {
        for (String name : UNIVERSE) {
            this.langIncludes.put(name, Util.loadResource("/com/aussom/stdlib/aus/" + name));
        }
    }

    public static Lang get() {
        return instance;
    }

    /** The mutable include map. */
    public Map<String, String> getLangIncludes() {
        return this.langIncludes;
    }
}
