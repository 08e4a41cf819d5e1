package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astNode;
import com.aussom.ast.astReturn;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Reflection helpers for state on aussom classes that has no public accessor.
 */
final class AstReflect {

    private static final Logger LOG = Logger.getLogger(AstReflect.class.getName());

    private AstReflect() {}

    private static final AtomicReference<Field> RETURN_VALUE_FIELD = new AtomicReference<>();

    /**
     * Returns the expression value attached to an {@code astReturn}, read from its
     * {@code value} field via reflection and cached after the first lookup. Returns
     * {@code null} when the field can't be accessed or holds no {@code astNode}.
     */
    static astNode getReturnValue(astReturn node) {
        if (node == null) return null;
        // The cached Field is shared across threads; a race only repeats the same lookup and
        // stores an equivalent Field.
        Field f = RETURN_VALUE_FIELD.get();
        if (f == null) {
            try {
                f = astReturn.class.getDeclaredField("value");
                f.setAccessible(true);
                RETURN_VALUE_FIELD.set(f);
            } catch (NoSuchFieldException e) {
                LOG.fine("astReturn.value field not found via reflection: " + e.getMessage());
                // A missing field is not cached, so every later call retries the lookup and logs
                // again.
                return null;
            }
        }
        try {
            Object v = f.get(node);
            // A null or non-astNode value yields null rather than a ClassCastException.
            return (v instanceof astNode) ? (astNode) v : null;
        } catch (IllegalAccessException e) {
            LOG.fine("astReturn.value read failed: " + e.getMessage());
            return null;
        }
    }

}
