/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map literal [key: value, ...]; a key is a string literal or a bare identifier (astVar).
 */
public class astMap extends astNode {
    private final Map<astNode, astNode> items = new LinkedHashMap<>();

    public astMap() {
        super(astNodeType.MAP);
    }

    /** Key node to value node, in declaration order. */
    public Map<astNode, astNode> getItems() {
        return this.items;
    }
}
