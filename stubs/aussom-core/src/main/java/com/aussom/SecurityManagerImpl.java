/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import java.util.HashMap;
import java.util.Map;

/**
 * Base security manager. Every permission is denied until a subclass puts the key with the
 * value true into props (e.g. "aussom.script.mode.enable").
 */
public class SecurityManagerImpl implements SecurityManagerInt {
    protected Map<String, Object> props = new HashMap<>();

    public SecurityManagerImpl() { }

    /** True when the permission key is set to true. */
    boolean allowed(String key) {
        return Boolean.TRUE.equals(this.props.get(key));
    }
}
