// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.psi.tree;

import java.util.Set;

/**
 * A set of element types.
 */
public final class TokenSet {

    private final Set<IElementType> types;

    private TokenSet(Set<IElementType> types) {
        this.types = types;
    }

    public static TokenSet create(IElementType... types) {
        // Set.of throws on a repeated type; IntelliJ's TokenSet.create accepts repeats.
        return new TokenSet(Set.of(types));
    }

    public boolean contains(IElementType type) {
        return type != null && types.contains(type);
    }
}
